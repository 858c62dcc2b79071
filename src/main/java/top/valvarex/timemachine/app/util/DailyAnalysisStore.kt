/*
 * Holds the latest daily analysis in a process-wide state holder and fills it from a local cache
 * or from the API. Callers observe dataFlow. loadFromCache seeds it at once, and both refresh
 * functions choose a silent or visible fetch before handing off to fetchLatest. fetchLatest runs
 * on the main dispatcher, so a refresh that starts while another is in flight sees isFetching and
 * returns without a second request. Valid responses are written back to the cache.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.valvarex.timemachine.app.model.DailyAnalysisData

object DailyAnalysisStore {
    private val mutableDataFlow = MutableStateFlow<DailyAnalysisData?>(null)
    val dataFlow: StateFlow<DailyAnalysisData?> = mutableDataFlow.asStateFlow()

    private val mutableLoadingFlow = MutableStateFlow<Boolean>(false)
    private val loadingFlow: StateFlow<Boolean> = mutableLoadingFlow.asStateFlow()

    private val mutableErrorFlow = MutableStateFlow("")
    private val errorFlow: StateFlow<String> = mutableErrorFlow.asStateFlow()

    private var lastSavedAt: Long? = null

    /**
     * Set only once the session check passes and cleared in finally, so a thrown request cannot
     * leave later fetches blocked.
     */
    private var isFetching = false

    private suspend fun fetchLatest(context: Context, silent: Boolean, date: String? = null) {
        withContext(Dispatchers.Main) {
            android.util.Log.d("DailyAnalysisStore", "fetchLatest: start. isSilent=$silent, dateStr=$date, isFetching=$isFetching")
            if (isFetching) {
                android.util.Log.d("DailyAnalysisStore", "fetchLatest: Already fetching, skipping.")
                return@withContext
            }
            val tokenManager = TokenManager.getInstance(context)
            if (!tokenManager.hasUsableSession()) {
                android.util.Log.d("DailyAnalysisStore", "fetchLatest: No valid tokens.")
                return@withContext
            }

            isFetching = true
            // A silent fetch leaves the loading flag untouched but still clears any earlier error.
            if (!silent) mutableLoadingFlow.value = true
            mutableErrorFlow.value = ""

            try {
                android.util.Log.d("DailyAnalysisStore", "fetchLatest: Calling APIConfig.fetchDailyAnalysisAsync...")
                val response = ApiConfig.fetchDailyAnalysis(context, date = date)
                android.util.Log.d("DailyAnalysisStore", "fetchLatest: API returned success: ${response.success}")
                val data = response.data
                // A missing body or a null or empty date clears the shown data instead of keeping
                // the previous value. Only data with a date is cached.
                if (data != null && !data.date.isNullOrEmpty()) {
                    mutableDataFlow.value = data
                    DailyAnalysisCacheManager.saveLatest(context, data)
                } else {
                    mutableDataFlow.value = null
                    android.util.Log.d("DailyAnalysisStore", "fetchLatest: Data is empty or invalid, treating as null.")
                }
                mutableLoadingFlow.value = false
                mutableErrorFlow.value = ""
                // Recorded even when the response cleared the data, so it marks the last completed
                // fetch.
                lastSavedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                android.util.Log.e("DailyAnalysisStore", "fetchLatest: Error", e)
                mutableLoadingFlow.value = false
                // Existing data survives a failure. With nothing shown, the error carries the
                // exception message. Otherwise a milder stale-data notice is set.
                if (mutableDataFlow.value == null) {
                    mutableErrorFlow.value = "加载失败: ${e.message}"
                } else {
                    mutableErrorFlow.value = "数据可能不是最新的"
                }
            } finally {
                isFetching = false
            }
        }
    }

    /**
     * Passing a null date behaves like refreshWithoutDate, since fetchLatest defaults date to
     * null.
     */
    suspend fun refreshLatest(context: Context, date: String?) {
        withContext(Dispatchers.Main) {
            val hasData = mutableDataFlow.value != null
            // Fetch silently when data is already shown
            fetchLatest(context, silent = hasData, date = date)
        }
    }

    /**
     * Returns false and changes nothing when no cache entry exists. lastSavedAt may become null if
     * the entry has no savedAt.
     */
    fun loadFromCache(context: Context): Boolean {
        val cache = DailyAnalysisCacheManager.loadLatest(context)
        if (cache != null) {
            mutableDataFlow.value = cache.data
            mutableErrorFlow.value = ""
            lastSavedAt = cache.savedAt?.time
            return true
        }
        return false
    }

    suspend fun refreshWithoutDate(context: Context) {
        withContext(Dispatchers.Main) {
            val hasData = mutableDataFlow.value != null
            // Fetch the default (latest) date, silently when data is already shown
            fetchLatest(context, silent = hasData)
        }
    }
}
