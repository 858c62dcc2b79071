package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.io.File
import java.util.Date

import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.CalendarCachedEnvelope
import top.valvarex.timemachine.app.model.CalendarResponse

/**
 * 日历分类与当日详情缓存（放在 cacheDir）。
 */
object CalendarCacheManager {
    private val gson = Gson()

    /**
     * Every cache file shares the classify_cache_ prefix so clearClassifyCache can find it. For
     * example, the name calendar_X gives classify_cache_calendar_X.json.
     */
    private fun classifyCacheFile(context: Context, name: String): File =
        File(context.cacheDir, "classify_cache_$name.json")

    private fun cacheDir(context: Context): File = context.cacheDir

    /**
     * Returns null when the file is missing or cannot be read or parsed. The cache key depends
     * on dateType and version, and the stored timestamp is not checked.
     */
    fun loadCalendarResponse(context: Context, dateType: String, version: Int): CalendarResponse? {
        val file = classifyCacheFile(context, "calendar_${dateType}_$version")
        if (!file.exists()) return null
        return try {
            val json = file.readText()
            val type = object : com.google.gson.reflect.TypeToken<CalendarCachedEnvelope<CalendarResponse>>() {}.type
            // Gson returns null for an empty file. The resulting NullPointerException on
            // cached.data is caught below and gives null.
            val cached = gson.fromJson<CalendarCachedEnvelope<CalendarResponse>>(json, type)
            cached.data
        } catch (e: Exception) {
            Log.e("CalendarCacheManager", "读取日历缓存失败", e)
            null
        }
    }

    /**
     * Overwrites any earlier entry for the same dateType and version. A failed write is only
     * logged, so callers cannot tell that nothing was cached.
     */
    fun saveCalendarResponse(context: Context, response: CalendarResponse, dateType: String, version: Int) {
        val file = classifyCacheFile(context, "calendar_${dateType}_$version")
        val envelope = CalendarCachedEnvelope(data = response, timestamp = Date())
        try {
            file.writeText(gson.toJson(envelope))
        } catch (e: Exception) {
            Log.e("CalendarCacheManager", "写入日历缓存失败", e)
        }
    }

    fun loadDayASRList(context: Context, dateType: String, dayTimestamp: Long, version: Int): List<ASRClassify>? {
        // Keyed by dateType, dayTimestamp and version. For example, X, 123 and 1 give
        // classify_cache_day_X_123_1.json.
        val file = classifyCacheFile(context, "day_${dateType}_${dayTimestamp}_$version")
        if (!file.exists()) return null
        return try {
            val json = file.readText()
            val type = object : com.google.gson.reflect.TypeToken<CalendarCachedEnvelope<List<ASRClassify>>>() {}.type
            val cached = gson.fromJson<CalendarCachedEnvelope<List<ASRClassify>>>(json, type)
            cached.data
        } catch (e: Exception) {
            Log.e("CalendarCacheManager", "读取每日ASR缓存失败", e)
            null
        }
    }

    fun saveDayASRList(context: Context, list: List<ASRClassify>, dateType: String, dayTimestamp: Long, version: Int) {
        val file = classifyCacheFile(context, "day_${dateType}_${dayTimestamp}_$version")
        val envelope = CalendarCachedEnvelope(data = list, timestamp = Date())
        try {
            file.writeText(gson.toJson(envelope))
        } catch (e: Exception) {
            Log.e("CalendarCacheManager", "写入每日ASR缓存失败", e)
        }
    }

    /**
     * 清理所有分类缓存文件
     */
    fun clearClassifyCache(context: Context) {
        val dir = cacheDir(context)
        try {
            // Only prefixed files are removed, and delete() results are ignored. listFiles()
            // returns null when the directory cannot be listed, which skips cleanup.
            dir.listFiles()?.filter { it.name.startsWith("classify_cache_") }?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.e("CalendarCacheManager", "清理失败", e)
        }
    }
}
