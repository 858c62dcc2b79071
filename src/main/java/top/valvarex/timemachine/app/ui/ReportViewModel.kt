/*
 * Keeps the state of a daily analysis report screen in one StateFlow and changes it from date
 * picks, report refreshes and calendar loads. initialize must run first, because most entry points
 * return early until it stores a context, and a family id of -1 skips every cache and calendar
 * step. Picking a date shows a cached report or a loading state and then calls fetchReport, which
 * asks DailyAnalysisStore to refresh. applyReportData then takes a DailyAnalysisData, checks its
 * date against the selected day, shows and caches it, and sets the title. Calendar dates are shown
 * from cache first, then fetched, cut to one per day and cached again.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRDailyContent
import top.valvarex.timemachine.app.model.DailyAnalysisData
import top.valvarex.timemachine.app.model.MathStatistics
import top.valvarex.timemachine.app.model.ProcessedGrowthHighlight
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.CalendarCacheManager
import top.valvarex.timemachine.app.util.DailyAnalysisStore
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ReportCacheManager

class ReportViewModel : ViewModel() {

    /**
     * Every change replaces the whole value with a copy, so each write reads mutableState.value
     * again and keeps fields set by earlier writes. requestingDate holds the formatted day whose
     * report is still pending. It is cleared when matching data is applied or on refresh.
     */
    data class ReportUiState(
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val displayData: ASRDailyContent? = null,
        val selectedDate: Date? = null,
        val calendarDates: List<Long> = emptyList(),
        val showCalendar: Boolean = false,
        val navigationTitle: String = "AI分析",
        val lastDisplayedData: ASRDailyContent? = null,
        val requestingDate: String? = null
    )

    private val mutableState = MutableStateFlow(ReportUiState())
    val uiState: StateFlow<ReportUiState> = mutableState.asStateFlow()

    /**
     * While this is null, loadCalendarDates, reloadFromCache, fetchReport, selectDate and
     * applyReportData do nothing.
     */
    private var appContext: Context? = null

    fun initialize(ctx: Context) {
        appContext = ctx
        loadCalendarDates()
        reloadFromCache()
    }

    // 加载日历数据（按天去重）
    fun loadCalendarDates() {
        val context = appContext ?: return
        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        if (familyId == -1) return

        viewModelScope.launch {
            try {
                // 先尝试从缓存加载
                val cachedResponse = CalendarCacheManager.loadCalendarResponse(
                    context, "asrDaily", familyId
                )
                // Cached dates show only when the list is non-empty. The network fetch below runs
                // either way, and its list replaces them when it succeeds.
                if (cachedResponse != null && cachedResponse.data.startTimes.isNotEmpty()) {
                    Log.d("ReportViewModel", "Loaded calendar dates from cache: ${cachedResponse.data.startTimes.size} items")
                    mutableState.value = mutableState.value.copy(calendarDates = cachedResponse.data.startTimes)
                }

                Log.d("ReportViewModel", "Fetching calendar dates from network for familyId: $familyId")
                val response = ApiConfig.fetchCalendar(ApiConfig.ApiEndpoint.ASR_DAILY, familyId, context)
                // The network list is deduplicated before it is shown or cached, so cached lists
                // are already one entry per day.
                val deduplicated = dedupeByDay(response.data.startTimes)
                Log.d("ReportViewModel", "Fetched ${response.data.startTimes.size} dates, unique: ${deduplicated.size}")
                deduplicated.forEach { timestamp ->
                    val df = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    Log.d("ReportViewModel", "Calendar Date: ${df.format(java.util.Date(timestamp))}")
                }

                val normalizedResponse = response.copy(data = response.data.copy(startTimes = deduplicated))

                // 保存到缓存
                CalendarCacheManager.saveCalendarResponse(
                    context,
                    normalizedResponse,
                    "asrDaily",
                    familyId
                )

                mutableState.value = mutableState.value.copy(calendarDates = deduplicated)
            } catch (e: Exception) {
                Log.e("ReportViewModel", "Failed to load calendar data", e)
            }
        }
    }

    fun reloadFromCache() {
        val context = appContext ?: return
        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        if (familyId != -1) {
            // Expired reports are cleared for this family only.
            ReportCacheManager.clearExpiredCache(context, familyId)
        }
        // When a date is selected, nothing is refetched here, so the state for that date stays as
        // it is.
        val hasSelection = mutableState.value.selectedDate != null
        if (!hasSelection) {
            DailyAnalysisStore.loadFromCache(context)
            // 静默刷新
            fetchReport(silent = true)
        }
    }

    fun refresh() {
        // Clearing selectedDate sends fetchReport down the undated branch and makes updateTitle
        // fall back to the default title. isLoading stays true until applyReportData runs.
        mutableState.value = mutableState.value.copy(
            isLoading = true,
            selectedDate = null,
            requestingDate = null
        )
        fetchReport(silent = true)
        updateTitle()
    }

    fun fetchReport(silent: Boolean = false) {
        val context = appContext ?: return
        viewModelScope.launch {
            // A silent call never sets isRefreshing, but the end of the coroutine resets it
            // anyway.
            if (!silent) {
                mutableState.value = mutableState.value.copy(isRefreshing = true)
            }
            // The selection is read when the coroutine runs, so selectDate and refresh set it
            // before they call this.
            val date = mutableState.value.selectedDate
            val formatted = date?.let { DateFormatter.formatDate(it) }
            if (formatted != null) {
                DailyAnalysisStore.refreshLatest(context, formatted)
            } else {
                DailyAnalysisStore.refreshWithoutDate(context)
            }
            // loadCalendarDates starts its own coroutine and is not awaited, so isRefreshing turns
            // false before the calendar fetch ends.
            loadCalendarDates()
            mutableState.value = mutableState.value.copy(isRefreshing = false)
        }
    }

    fun selectDate(timeMillis: Long) {
        val context = appContext ?: return
        val selected = Date(timeMillis)
        val formatted = DateFormatter.formatDate(selected)
        // requestingDate is set first, so an empty reply for this day keeps the cached display
        // instead of clearing it.
        mutableState.value = mutableState.value.copy(
            selectedDate = selected,
            showCalendar = false,
            requestingDate = formatted
        )
        // 新请求前先展示缓存或加载状态
        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        val cachedDaily = if (familyId != -1) {
            ReportCacheManager.loadReportData(context, selected, familyId)
        } else null
        // A cache hit is shown at once without the loading state. The fetch below still runs to
        // update it.
        if (cachedDaily != null) {
            mutableState.value = mutableState.value.copy(
                displayData = cachedDaily,
                lastDisplayedData = cachedDaily
            )
        } else {
            // With no cached report, the old displayData stays visible under the loading flag.
            mutableState.value = mutableState.value.copy(isLoading = true)
        }
        fetchReport(silent = true)
        updateTitle()
    }

    fun toggleCalendar() {
        mutableState.value = mutableState.value.copy(showCalendar = !mutableState.value.showCalendar)
    }

    fun applyReportData(data: DailyAnalysisData?) {
        val context = appContext ?: return
        val current = mutableState.value

        // 无数据/无统计时，仅在没有进行中的日期请求时清空展示
        if (data == null || !hasStatistics(data)) {
            // While a dated request is pending, an empty response leaves the current display in
            // place; either way the loading ends.
            if (current.requestingDate == null) {
                mutableState.value = mutableState.value.copy(isLoading = false, displayData = null)
            } else {
                mutableState.value = mutableState.value.copy(isLoading = false)
            }
            return
        }

        // responseDate is compared as a string with DateFormatter.formatDate output, so both must
        // use the same format to match.
        val responseDate = data.date
        val selected = current.selectedDate
        val selectedFormatted = selected?.let { DateFormatter.formatDate(it) }
        // Drops responses for any day other than the selected one, such as a late reply to an
        // earlier selection; the loading ends, as the store drops a fetch overlapping another.
        if (selectedFormatted != null && responseDate != selectedFormatted) {
            mutableState.value = mutableState.value.copy(isLoading = false)
            return
        }

        val dailyData = toDailyContent(data)
        mutableState.value = mutableState.value.copy(
            isLoading = false,
            displayData = dailyData,
            lastDisplayedData = dailyData,
            requestingDate = null
        )

        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        // The cache key is the selected Date when one is chosen. Otherwise it is the response's
        // own date, parsed back. If no date is selected and the response date is null or cannot be
        // parsed, nothing is cached.
        if (familyId != -1 && selectedFormatted != null && selected != null) {
            ReportCacheManager.saveReport(context, dailyData, selected, familyId)
        } else if (familyId != -1 && selectedFormatted == null) {
            val apiDate = responseDate?.let { DateFormatter.parseDate(it) }
            if (apiDate != null) {
                ReportCacheManager.saveReport(context, dailyData, apiDate, familyId)
            }
        }

        // updateTitle uses responseDate only when no date is selected.
        updateTitle(responseDate)
    }

    private fun updateTitle(apiDate: String? = null) {
        // The selection takes priority over the reply date, which in turn takes priority over the
        // default "AI分析".
        val title = when {
            mutableState.value.selectedDate != null -> {
                formatDateTitle(DateFormatter.formatDate(mutableState.value.selectedDate!!))
            }
            apiDate != null -> formatDateTitle(apiDate)
            else -> {
                "AI分析"
            }
        }
        mutableState.value = mutableState.value.copy(navigationTitle = title)
    }

    private fun formatDateTitle(dateString: String): String {
        // An empty string gets the default title and is never parsed.
        if (dateString.isEmpty()) return "AI分析"
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = inputFormat.parse(dateString) ?: return dateString

            val calendar = Calendar.getInstance()
            val currentYear = calendar.get(Calendar.YEAR)

            calendar.time = date
            val dateYear = calendar.get(Calendar.YEAR)

            // The current year comes from the device clock, so a date in this year shows as month
            // and day only, for example 3月5日. Any other year is put in front with 年.
            val outputFormat = if (currentYear == dateYear) {
                SimpleDateFormat("M月d日", Locale.CHINESE)
            } else {
                SimpleDateFormat("yyyy年M月d日", Locale.CHINESE)
            }
            outputFormat.format(date)
        } catch (e: Exception) {
            // A parse failure or a null parse returns the input text unchanged.
            dateString
        }
    }

    private fun hasStatistics(data: DailyAnalysisData?): Boolean {
        if (data == null) return false
        val math = data.mathStatistics
        // Only a positive mathStatistics.totalTime counts. A null statistics object and a total of
        // 0.0 are both treated as no data.
        return (math?.totalTime ?: 0.0) > 0.0
    }

    // 按自然日去重，保留最新时间戳
    private fun dedupeByDay(dates: List<Long>): List<Long> {
        val seen = mutableSetOf<String>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Sorting newest first means the first timestamp seen for each day is the latest one. For
        // example, 08:00 and 20:00 on one day keep only 20:00. Day keys use the default time zone,
        // and the result stays in descending order.
        return dates.sortedDescending().filter { ts ->
            val key = sdf.format(Date(ts))
            if (seen.contains(key)) false else {
                seen.add(key)
                true
            }
        }
    }

    private fun toDailyContent(data: DailyAnalysisData): ASRDailyContent {
        // Within each map, keys are ordered by value, highest first, and the maps are joined in
        // list order. For example, [{a=1,b=3},{c=2}] gives [b,a,c].
        val sensitiveList = data.growthHighlight?.sensitivePeriods?.flatMap { map ->
            map.entries.sortedByDescending { it.value }.map { it.key }
        } ?: emptyList()
        val frequentList = data.growthHighlight?.highFrequencyWords?.flatMap { map ->
            map.entries.sortedByDescending { it.value }.map { it.key }
        } ?: emptyList()
        val processed = ProcessedGrowthHighlight(
            sensitivePeriods = sensitiveList,
            highFrequencyWords = frequentList
        )
        // When called from applyReportData, hasStatistics has already rejected null statistics, so
        // the default is used only by other callers.
        val stats = data.mathStatistics ?: MathStatistics()
        return ASRDailyContent(
            mathStatistics = stats,
            growthHighlight = processed,
            dailyAnalyzeDetails = data.dailyAnalyzeDetails,
            date = data.date
        )
    }
}
