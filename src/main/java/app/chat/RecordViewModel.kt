/*
 * Holds the record screen's state for one selected day: that day's cards, loaded from the server
 * in pages, the calendar of times that have records, and the page the pager should move to.
 * Loading a day first shows the day's cached list if it is not in memory, then replaces it with
 * server page 1 and writes that page back to the cache. Reaching the first two cards pulls older
 * pages through loadMore, which shifts the scroll target so the visible card stays put. Play-all
 * listens to AudioPlayer's playback-ended events, moves scrollTarget to the next card, and starts
 * that card once onPageChanged reports the pager is there. Favorite, image, delete and text edits
 * call the server first and change the in-memory map only when that call succeeds.
 */
package app.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRClassifyResponse
import top.valvarex.timemachine.app.model.CalendarResponse
import top.valvarex.timemachine.app.model.syncClassifyFavoriteAsync
import top.valvarex.timemachine.app.model.syncDeleteToServer
import top.valvarex.timemachine.app.model.syncImageToServer
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.CalendarCacheManager
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ImageUploader
import top.valvarex.timemachine.app.util.ToastManager

/**
 * 记录页的数据：按天从服务端加载的记录卡片（分页）、日历、文字记录、收藏、图片、删除与全部播放。
 * 每天的列表按 startTime + st 升序保存，页码即列表下标。
 */
class RecordViewModel : ViewModel() {

    private val tag = "RecordViewModel"
    private val gson = Gson()

    // 日期 (yyyy-MM-dd) -> 当天的记录
    private val _classifyMap = MutableStateFlow<Map<String, List<ASRClassify>>>(emptyMap())
    val classifyMap: StateFlow<Map<String, List<ASRClassify>>> = _classifyMap.asStateFlow()

    private val _calendarResponse = MutableStateFlow<CalendarResponse?>(null)
    val calendarResponse: StateFlow<CalendarResponse?> = _calendarResponse.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 最近一次加载完成的日期
    private val _lastLoadedDate = MutableStateFlow<String?>(null)
    val lastLoadedDate: StateFlow<String?> = _lastLoadedDate.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Starts at today's key, so currentList reads today's list even before any load has run.
     */
    private val _selectedKey = MutableStateFlow(dayKey(System.currentTimeMillis()))
    val selectedKey: StateFlow<String> = _selectedKey.asStateFlow()

    // 列表在这里已按 startTime + st 排好序
    val isPreSorted: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    // 需要翻到的页码，界面翻页后调用 clearScrollTarget
    private val _scrollTarget = MutableStateFlow<Int?>(null)
    val scrollTarget: StateFlow<Int?> = _scrollTarget.asStateFlow()

    // 文字记录提交结束（成功或失败），界面据此关闭输入框与处理中弹窗
    private val _dialogDismissEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val dialogDismissEvent: SharedFlow<Unit> = _dialogDismissEvent.asSharedFlow()

    private var appContext: Context? = null
    /**
     * The one running day load or latest-time query; starting either cancels the previous one, so
     * only the most recent request's result is applied.
     */
    private var loadJob: Job? = null
    // 当天下一次要加载的服务端页
    private var nextPage = 1
    // 加载完成后要翻到的时间
    private var pendingTime: Long? = null
    /**
     * The pager's last reported page, set by onPageChanged; loadMore and play-all compute their
     * next targets from it.
     */
    private var currentPage = 0
    private val uploadMutex = Mutex()

    // 全部播放：依次播放当天每张卡片的整段录音
    private var playAll = false
    /**
     * Id of the clip play-all started, built in the same form that playbackEndedFlow events are
     * compared against; endings of any other clip are ignored.
     */
    private var playAllItemId: String? = null
    /**
     * The page onPageChanged waits for before starting the next clip; -1 means no page is pending.
     */
    private var playAllPage = -1
    private var playAllJob: Job? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keeps only the first context's application context, so the ViewModel holds no Activity;
     * onPageChanged and setPlayAll do nothing until some method with a Context has run.
     */
    private fun remember(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    private fun familyId(context: Context): Int = FamilyMemberManager.getInstance(context).getCurrentFamilyId()

    /**
     * An unloaded day reads as an empty list, so index lookups and size checks work before any
     * load.
     */
    private fun currentList(): List<ASRClassify> = _classifyMap.value[_selectedKey.value] ?: emptyList()

    /**
     * Whole day lists are stored only through here, sorted ascending by startTime + st: an item
     * with startTime 1000 and st 500 (1500) comes after one with startTime 1200 and st 0 (1200).
     */
    private fun putList(key: String, list: List<ASRClassify>) {
        _classifyMap.value = _classifyMap.value + (key to list.sortedBy { it.startTime + it.st })
    }

    /**
     * 取服务端一页记录（按开始时间倒序），返回记录与总页数
     */
    private suspend fun fetchPage(context: Context, start: Long?, end: Long?, page: Int, pageSize: Int): Pair<List<ASRClassify>, Int> {
        // For family 7, page 2 and size 20 this gives "?user_id=7&page=2&page_size=20"; start and
        // end are added only when given, so a call with both null queries across all days.
        val query = StringBuilder("?user_id=${familyId(context)}&page=$page&page_size=$pageSize")
        if (start != null) query.append("&start=$start")
        if (end != null) query.append("&end=$end")
        val (bytes, code) = ApiConfig.fetchBytes(ApiConfig.getBaseUrl() + ApiConfig.PATH_CLASSIFY_LIST + query, "GET", context = context)
        // The body is parsed before the status check so the server's message can be carried in the
        // thrown exception.
        val response = gson.fromJson(String(bytes, Charsets.UTF_8), ASRClassifyResponse::class.java)
        if (code != 200 || response == null || !response.isSuccess()) {
            // Falls back to the status code when the body has no message or did not parse.
            throw Exception(response?.message ?: "加载记录失败，状态码: $code")
        }
        return response.data to response.totalPages
    }

    fun loadInitialData(context: Context) {
        remember(context)
        // Skips the work while a load is running or once any day has loaded, so repeated calls do
        // not refetch.
        if (loadJob?.isActive != true && _lastLoadedDate.value == null) {
            loadCalendar(context)
            loadRecordsForDate(context, System.currentTimeMillis())
        }
    }

    /**
     * 日历中有记录的时间：先用缓存，再向服务端刷新
     */
    fun loadCalendar(context: Context) {
        remember(context)
        viewModelScope.launch {
            // The cache is read only when nothing is in memory, so a cached calendar shows at once
            // while the network refresh runs; if the refresh fails, the cached or earlier value
            // stays.
            if (_calendarResponse.value == null) {
                _calendarResponse.value = CalendarCacheManager.loadCalendarResponse(context, CACHE_TYPE, CACHE_VERSION)
            }
            try {
                val response = ApiConfig.fetchCalendar(ApiConfig.ApiEndpoint.ASR_DAILY, familyId(context), context)
                _calendarResponse.value = response
                CalendarCacheManager.saveCalendarResponse(context, response, CACHE_TYPE, CACHE_VERSION)
            } catch (e: Exception) {
                Log.e(tag, "加载日历失败: ${e.message}")
            }
        }
    }

    /**
     * 最新一条记录的时间（startTime + st），没有记录或失败时为 null；之后选的日期会取消这次查询。
     * 日历也在这里加载：查询可能在调用方检查 lastLoadedDate 之前就已答复，那时不再调用 loadInitialData
     */
    fun fetchLatestRecordTime(context: Context, onResult: (Long?) -> Unit) {
        remember(context)
        loadCalendar(context)
        // Shares loadJob with day loads, so this query and a day load cancel each other.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val latest = try {
                // Page 1 of size 1 with no time range is the newest record, since the server pages
                // in descending start time.
                fetchPage(context, null, null, 1, 1).first.firstOrNull()
            } catch (e: Exception) {
                // Cancellation is rethrown so a query superseded by a chosen date never calls
                // onResult.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(tag, "获取最新记录失败: ${e.message}")
                null
            }
            onResult(latest?.let { it.startTime + it.st })
        }
    }

    /**
     * 加载 time 所在那天的记录（第一页），完成后翻到 time 对应的卡片
     */
    fun loadRecordsForDate(context: Context, time: Long) {
        remember(context)
        val key = dayKey(time)
        val (start, end) = dayRange(time)
        // Selection and target are set before the fetch, so currentList switches to the new day at
        // once and the load knows which card to land on.
        _selectedKey.value = key
        pendingTime = time
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // A cached list is shown only if the day is not already in memory, so fresher
            // in-memory data is not replaced by the cache.
            if (_classifyMap.value[key] == null) {
                CalendarCacheManager.loadDayASRList(context, CACHE_TYPE, start, CACHE_VERSION)?.let { putList(key, it) }
            }
            try {
                val (list, totalPages) = fetchPage(context, start, end, 1, PAGE_SIZE)
                putList(key, list)
                // Page 1 is now loaded, so loadMore starts from page 2.
                nextPage = 2
                _hasMore.value = totalPages > 1
                CalendarCacheManager.saveDayASRList(context, list, CACHE_TYPE, start, CACHE_VERSION)
                _lastLoadedDate.value = key
                // Computed after putList so indexForTime searches the freshly stored list.
                pendingTime?.let { _scrollTarget.value = indexForTime(it) }
                pendingTime = null
            } catch (e: Exception) {
                // Cancellation is rethrown so a superseded load does not report an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(tag, "加载记录失败: ${e.message}")
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 当天更早的一页记录（服务端按时间倒序分页），插在列表前面；当前卡片保持不变
     */
    private fun loadMore(context: Context) {
        // Stops overlapping loads and calls once the server has no more pages.
        if (_isLoadingMore.value || !_hasMore.value) return
        val key = _selectedKey.value
        // The range is rebuilt from the selected key; if the key does not parse, the method
        // returns before marking a load in progress.
        val (start, end) = dayRange(DateFormatter.parseDate(key)?.time ?: return)
        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                val (list, totalPages) = fetchPage(context, start, end, nextPage, PAGE_SIZE)
                val before = currentList()
                // distinctBy keeps the first copy of each id, so a record seen both in memory and
                // in the new page is stored once, and putList then re-sorts the merged list.
                val merged = (before + list).distinctBy { it.id }
                putList(key, merged)
                // With nextPage 2 and totalPages 3, hasMore stays true and the next call asks for
                // page 3.
                _hasMore.value = nextPage < totalPages
                // Older records sort ahead of the current card, so the target moves by the number
                // of added cards: on page 1 with 20 cards before and 38 after the merge, it
                // becomes 1 + 18 = 19.
                nextPage++
                _scrollTarget.value = currentPage + (merged.size - before.size)
            } catch (e: Exception) {
                // A failure leaves nextPage and hasMore unchanged, so the next visit to the first
                // two cards retries the same page.
                Log.e(tag, "加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 当天列表中 time 所在的卡片：最后一张开始时间不晚于 time 的，没有则为 0
     */
    fun indexForTime(time: Long): Int =
        currentList().indexOfLast { it.startTime + it.st <= time }.coerceAtLeast(0)

    fun setTargetIndex(index: Int) {
        _scrollTarget.value = index
    }

    fun clearScrollTarget() {
        _scrollTarget.value = null
    }

    fun onPageChanged(page: Int) {
        currentPage = page
        // 翻到前两张时加载更早的记录
        appContext?.let { if (page <= 1) loadMore(it) }
        if (playAll && page == playAllPage) {
            // Cleared so that landing on this page again later does not start another clip.
            playAllPage = -1
            // 界面在同一帧里会因换卡停止播放，所以下一张在这之后开始
            mainHandler.post { if (playAll) playAllFrom(page) }
        }
    }

    /**
     * 全部播放：从当前卡片起依次播放当天每张卡片的录音，播完一张翻到下一张
     */
    fun setPlayAll(enabled: Boolean) {
        // The flag is stored even with no context; turning it off only stops the advance to later
        // cards and does not stop the clip that is playing.
        playAll = enabled
        val context = appContext ?: return
        if (!enabled) return
        val player = AudioPlayer.getInstance(context)
        // The collector is started once and kept for the ViewModel's lifetime; later toggles reuse
        // it and are gated by playAll.
        if (playAllJob == null) {
            playAllJob = viewModelScope.launch {
                player.playbackEndedFlow.collect { event ->
                    if (!playAll || event.itemId == null || event.itemId != playAllItemId) return@collect
                    // The next card is counted from the pager's page; after the last card,
                    // play-all turns itself off.
                    val next = currentPage + 1
                    if (next < currentList().size) {
                        playAllPage = next
                        _scrollTarget.value = next
                    } else {
                        playAll = false
                    }
                }
            }
        }
        // Playback begins on the card the pager currently shows.
        playAllFrom(currentPage)
    }

    private fun playAllFrom(page: Int) {
        val context = appContext ?: return
        // A page outside the list gives null, which ends play-all.
        val item = currentList().getOrNull(page)
        if (item == null || item.fmt.equals("txt", true)) {
            // 文字记录没有录音，跳到下一张
            if (item != null && page + 1 < currentList().size) {
                playAllPage = page + 1
                _scrollTarget.value = page + 1
            } else {
                playAll = false
            }
            return
        }
        // Recorded before playback starts, so the ended event for this clip can be matched.
        playAllItemId = "ASR_CLS_${item.id}_${item.st}_${item.et}"
        AudioPlayer.getInstance(context).playClassify(item)
    }

    /**
     * 提交文字记录；dialogueMode 为对话模式（按“某某说……”分出说话人）
     */
    fun submitText(context: Context, text: String, dialogueMode: Boolean) {
        remember(context)
        viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                // The record's start time is the moment of submission, and that same value picks
                // the day to reload afterwards.
                val body = gson.toJson(
                    mapOf("user_id" to familyId(context), "start_time" to now, "text" to text, "dialogue" to dialogueMode)
                )
                val (bytes, code) = ApiConfig.fetchBytes(ApiConfig.getBaseUrl() + ApiConfig.PATH_CLASSIFY_TEXT, "POST", body, context)
                if (code != 200) {
                    // Uses the "message" string from a JSON error body when there is one; a body
                    // that does not parse yields null and falls back to the status code.
                    val message = runCatching { gson.fromJson(String(bytes, Charsets.UTF_8), Map::class.java)?.get("message") as? String }.getOrNull()
                    throw Exception(message ?: "状态码: $code")
                }
                ToastManager.showSuccess(context, "文字记录已添加")
                // Reloads the current day so the new text record appears and is scrolled to, then
                // refreshes the calendar since the day may be newly marked.
                loadRecordsForDate(context, now)
                loadCalendar(context)
            } catch (e: Exception) {
                Log.e(tag, "提交文字记录失败: ${e.message}")
                ToastManager.showFailure(context, "提交失败: ${e.message}")
            } finally {
                // Emitted in finally so the dialog closes on success and failure alike; the buffer
                // of one lets the emit finish without waiting for a slow collector.
                _dialogDismissEvent.emit(Unit)
            }
        }
    }

    /**
     * 切换收藏
     */
    fun toggleFavorite(context: Context, classify: ASRClassify) {
        remember(context)
        viewModelScope.launch {
            // The server call runs on a copy, and replaceItem then puts that copy into every day
            // list holding the id.
            val updated = classify.copy()
            val result = updated.syncClassifyFavoriteAsync(context, !classify.isFavorite)
            if (result.isSuccess) {
                replaceItem(updated)
                ToastManager.showSuccess(context, if (updated.isFavorite) "已收藏" else "已取消收藏")
            } else {
                ToastManager.showFailure(context, result.exceptionOrNull()?.message ?: "操作失败")
            }
        }
    }

    /**
     * 上传一张图片并加到记录的图片列表，完成后回调记录的图片数
     */
    fun uploadImage(context: Context, classify: ASRClassify, imageFile: File, onComplete: (Int) -> Unit) {
        remember(context)
        viewModelScope.launch {
            // 逐张上传，保证每次都在最新的图片列表上追加
            val count = uploadMutex.withLock {
                // Re-reads the record from the map so a second image is appended to a list that
                // already holds the first; the count is the new image count on success, otherwise
                // the existing count.
                val current = findItem(classify.id) ?: classify
                (addImageToClassify(context, current, imageFile)?.also { replaceItem(it) } ?: current).image?.size ?: 0
            }
            // The local file is removed after the attempt whether the upload succeeded or not.
            imageFile.delete()
            onComplete(count)
        }
    }

    /**
     * 删除记录（确认之后）
     */
    fun deleteItem(context: Context, classify: ASRClassify) {
        remember(context)
        viewModelScope.launch {
            val result = classify.copy().syncDeleteToServer(context)
            if (result.isSuccess) {
                // Searches every loaded day rather than only the selected one, so a record is
                // removed wherever it is held.
                val key = _classifyMap.value.entries.firstOrNull { e -> e.value.any { it.id == classify.id } }?.key
                if (key != null) {
                    val list = _classifyMap.value.getValue(key).filter { it.id != classify.id }
                    putList(key, list)
                    // The day's cache is rewritten under the start of the day of the record's
                    // startTime, the same key loadRecordsForDate uses.
                    CalendarCacheManager.saveDayASRList(context, list, CACHE_TYPE, dayRange(classify.startTime).first, CACHE_VERSION)
                }
                ToastManager.showSuccess(context, "删除成功")
                // The calendar is refreshed because the deleted record may have been the day's
                // last one.
                loadCalendar(context)
            } else {
                ToastManager.showFailure(context, result.exceptionOrNull()?.message ?: "删除失败")
            }
        }
    }

    /**
     * Returns the first match across all loaded days, or null if the id is not loaded.
     */
    private fun findItem(id: Int): ASRClassify? = _classifyMap.value.values.firstNotNullOfOrNull { list -> list.find { it.id == id } }

    private fun replaceItem(item: ASRClassify) {
        // Replaces by id in every list and keeps the existing order without re-sorting.
        _classifyMap.value = _classifyMap.value.mapValues { (_, list) -> list.map { if (it.id == item.id) item else it } }
    }

    companion object {
        private const val PAGE_SIZE = 20
        private const val CACHE_TYPE = "record"
        private const val CACHE_VERSION = 1

        /**
         * The same string is the map key and is parsed back into a date by loadMore.
         */
        private fun dayKey(time: Long): String = DateFormatter.formatDate(Date(time))

        /** time 所在那天（本地时区）的 [开始, 结束) 毫秒 */
        private fun dayRange(time: Long): Pair<Long, Long> {
            // At 14:30 on a day, this gives local midnight that day to local midnight the next;
            // adding a calendar day rather than a fixed count of milliseconds keeps the range
            // right on days of 23 or 25 hours.
            val cal = Calendar.getInstance().apply {
                timeInMillis = time
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val start = cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
            return start to cal.timeInMillis
        }
    }
}

/**
 * 上传一张图片（OSS）并把地址加到记录的图片列表，保存到服务端；失败时提示并返回 null
 */
internal suspend fun addImageToClassify(context: Context, current: ASRClassify, imageFile: File): ASRClassify? {
    // The current time in the key keeps repeated uploads of the same file name for one record from
    // colliding.
    val key = "image/${current.userId}/${current.id}_${System.currentTimeMillis()}_${imageFile.name}"
    // On upload failure this shows the error and returns null from the whole function.
    val url = ImageUploader.upload(context, imageFile, key).getOrElse {
        ToastManager.showFailure(context, "图片上传失败: ${it.message}")
        return null
    }
    // A record with no image list is treated as having an empty one.
    val updated = current.copy(image = (current.image ?: emptyList()) + url)
    if (updated.syncImageToServer(context).isSuccess) return updated
    ToastManager.showFailure(context, "图片保存失败")
    return null
}
