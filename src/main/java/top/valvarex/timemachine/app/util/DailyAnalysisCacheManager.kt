/*
 * Keeps one JSON snapshot of daily analysis data per family in the app cache directory, stamped
 * with the time it was saved. Loading and saving resolve the file through the current family id at
 * call time, so if the family changes between a save and a load, they use different files.
 * Deleting clears every such file, whatever the family. Errors are logged and swallowed, so a load
 * returns null and a save does nothing.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import top.valvarex.timemachine.app.model.DailyAnalysisCache
import top.valvarex.timemachine.app.model.DailyAnalysisData
import java.io.File
import java.util.Date

object DailyAnalysisCacheManager {

    private val gson = Gson()

    // 按 family 区分缓存文件，familyId 为 -1 时使用全局缓存文件
    private fun cacheFileFor(context: Context): File? {
        val familyId = top.valvarex.timemachine.app.util.FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        // For example, family 7 gives daily_analysis_cache_7.json and -1 gives
        // daily_analysis_cache_global.json, and both match the name filter used when deleting.
        val fileName = if (familyId == -1) "daily_analysis_cache_global.json" else "daily_analysis_cache_${familyId}.json"
        return File(context.cacheDir, fileName)
    }

    // 删除 cacheDir 下所有每日分析缓存文件
    fun deleteStaleCacheFiles(context: Context) {
        val dir = context.cacheDir
        try {
            // listFiles yields null when the directory can't be listed, so nothing is deleted
            // then. Each delete has its own try so that one failure doesn't stop the rest.
            dir.listFiles()?.forEach { f ->
                val name = f.name
                // 仅删除我们管理的缓存文件，例如以 daily_analysis_cache_ 开头的 json
                if (name.startsWith("daily_analysis_cache_") && name.endsWith(".json")) {
                    try {
                        f.delete()
                    } catch (e: Exception) {
                        Log.e("DailyAnalysisCacheManager", "删除缓存文件失败: $name", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DailyAnalysisCacheManager", "获取缓存目录内容失败", e)
        }
    }

    fun loadLatest(context: Context): DailyAnalysisCache? {
        val cacheFile = cacheFileFor(context) ?: return null
        // A missing file returns the same null as a failed read or parse.
        if (!cacheFile.exists()) {
            return null
        }

        try {
            val jsonString = cacheFile.readText()
            // TypeToken passes the complete type to Gson.
            val type = object : TypeToken<DailyAnalysisCache>() {}.type
            return gson.fromJson<DailyAnalysisCache>(jsonString, type)
        } catch (e: Exception) {
            Log.e("DailyAnalysisCacheManager", "读取缓存失败", e)
            return null
        }
    }

    fun saveLatest(context: Context, data: DailyAnalysisData) {
        val cacheFile = cacheFileFor(context) ?: return
        // Date() records the moment of saving alongside the data.
        val cache = DailyAnalysisCache(
            Date(),
            data
        )

        try {
            val jsonString = gson.toJson(cache)
            // writeText replaces the whole file, so only the latest snapshot per family remains.
            cacheFile.writeText(jsonString)
        } catch (e: Exception) {
            Log.e("DailyAnalysisCacheManager", "写入缓存失败", e)
        }
    }
}
