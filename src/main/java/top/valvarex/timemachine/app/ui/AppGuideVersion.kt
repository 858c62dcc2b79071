/*
 * Decides whether the app guide should be shown by comparing the installed version code with the
 * last one saved in private preferences. shouldShowGuide only reads that saved value, and
 * markGuideShown saves the current code once the guide has been shown.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.content.pm.PackageManager

object AppGuideVersion {

    private fun currentVersionCode(context: Context): Long {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // A failed lookup yields 0, which still beats the -1 default, so the guide shows.
            0L
        }
    }

    /**
     * 判断是否需要展示指南
     */
    fun shouldShowGuide(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_guide_prefs", Context.MODE_PRIVATE)
        // With nothing saved, -1 lets any non-negative code through, e.g. 5 > -1 shows the guide.
        val lastShownVersionCode = prefs.getLong("last_shown_guide_version", -1)
        val currentVersionCode = currentVersionCode(context)

        // 仅当当前版本号 > 上次展示的版本号时才显示
        return currentVersionCode > lastShownVersionCode
    }

    /**
     * 保存当前版本号为已展示
     */
    fun markGuideShown(context: Context) {
        val prefs = context.getSharedPreferences("app_guide_prefs", Context.MODE_PRIVATE)
        val currentVersionCode = currentVersionCode(context)
        prefs.edit().putLong("last_shown_guide_version", currentVersionCode).apply()
    }
}
