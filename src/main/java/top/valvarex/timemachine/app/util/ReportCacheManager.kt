/*
 * Caches daily ASR report content as JSON files in the app cache directory, one file per date key
 * and version, named report_cache_<version>_<key>.json. saveReport wraps the content in a
 * ReportCachedData stamped with the save time, and loadReportData reads it back, discarding it
 * after 12 hours for today's date or 24 hours for any other date. clearExpiredCache deletes one
 * version's files by their modification time, and clearAllCache deletes the files of every
 * version. Each public method logs and swallows its own failures, so callers get null or nothing
 * instead of an exception.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.io.File
import java.util.Calendar
import java.util.Date

import top.valvarex.timemachine.app.model.ASRDailyContent
import top.valvarex.timemachine.app.model.ReportCachedData

object ReportCacheManager {

    private val gson: Gson = Gson()

    private fun getCacheDirectory(context: Context): File = context.cacheDir

    /**
     * Version and key both go into the name, so entries for different versions never overwrite
     * each other.
     */
    private fun buildCacheFile(context: Context, cacheKey: String, version: Int): File {
        val directory = getCacheDirectory(context)
        return File(directory, "report_cache_${version}_${cacheKey}.json")
    }

    fun clearExpiredCache(context: Context, version: Int) {
        val directory = getCacheDirectory(context)
        val currentTime = System.currentTimeMillis()

        try {
            // listFiles gives null when the directory cannot be listed, and the method then
            // returns without deleting anything.
            val files = directory.listFiles() ?: return
            for (file in files) {
                // The trailing underscore in the prefix keeps version 1 from matching the files of
                // version 12.
                if (!file.name.startsWith("report_cache_${version}_")) continue
                val lastModifiedTime = file.lastModified()
                // Files whose names contain "latest_" expire after 12 hours, others after 7 days
                val isLatest = file.name.contains("latest_")
                // 12 hours is 43,200,000 ms and 7 days is 604,800,000 ms; a file exactly at its
                // limit is kept, since the comparison is strict.
                val timeToLive = if (isLatest) 12 * 60 * 60 * 1000L else 7 * 24 * 60 * 60 * 1000L
                if (currentTime - lastModifiedTime > timeToLive) {
                    file.delete()
                }
            }
        } catch (error: Exception) {
            Log.e("ReportCacheManager", "清理过期缓存失败", error)
        }
    }

    /**
     * Matches the prefix without a version, so files of all versions are removed.
     */
    fun clearAllCache(context: Context) {
        val directory = getCacheDirectory(context)
        try {
            directory.listFiles()?.forEach { file ->
                if (file.name.startsWith("report_cache_")) {
                    file.delete()
                }
            }
        } catch (error: Exception) {
            Log.e("ReportCacheManager", "清除所有缓存失败", error)
        }
    }

    /**
     * Returns null when the file is missing, cannot be parsed or is too old; the age comes from
     * cachedAt inside the file, not from the file's modification time used by clearExpiredCache.
     */
    fun loadReportData(context: Context, date: Date, version: Int): ASRDailyContent? {
        val cacheKey = CacheKeyBuilder.getCacheKey(date)
        val file = buildCacheFile(context, cacheKey, version)
        if (!file.exists()) return null

        return try {
            val json = file.readText()
            val typeToken = object : com.google.gson.reflect.TypeToken<ReportCachedData>() {}
            val cachedData: ReportCachedData = gson.fromJson(json, typeToken.type)

            val now = Date()
            val cacheAgeMs = now.time - cachedData.cachedAt.time
            val calendar = Calendar.getInstance()
            val target = Calendar.getInstance().apply { time = date }
            // Today's date is decided by year and day of year in the default time zone.
            val isToday = calendar.get(Calendar.YEAR) == target[Calendar.YEAR] &&
                calendar.get(Calendar.DAY_OF_YEAR) == target[Calendar.DAY_OF_YEAR]
            val ttl = if (isToday) 12 * 60 * 60 * 1000L else 24 * 60 * 60 * 1000L
            // A report for an earlier day saved 25 hours ago gives 25 h > 24 h, so null; the same
            // age for today's report is also null, since its limit is 12 h.
            if (cacheAgeMs > ttl) null else cachedData.data
        } catch (error: Exception) {
            Log.e("ReportCacheManager", "加载报告数据失败", error)
            null
        }
    }

    fun saveReport(context: Context, data: ASRDailyContent, date: Date, version: Int) {
        val cachedData = ReportCachedData(
            date = date,
            data = data,
            cachedAt = Date(),
            version = version
        )
        val cacheKey = CacheKeyBuilder.getCacheKey(date)
        val file = buildCacheFile(context, cacheKey, version)
        try {
            // The old entry is removed first, so if writing then fails, that key has no entry at
            // all.
            if (file.exists()) file.delete()
            file.writeText(gson.toJson(cachedData))
        } catch (error: Exception) {
            Log.e("ReportCacheManager", "保存报告数据失败", error)
        }
    }
}
