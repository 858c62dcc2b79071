/*
 * Checks the age limits of cached reports in ReportCacheManager. A report for today that was
 * cached 13 hours ago is no longer returned, while one for three days earlier, cached just as long
 * ago, still is. The helper saves through the manager and then overwrites the file with a
 * backdated cachedAt.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.Gson
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.valvarex.timemachine.app.model.ASRDailyContent
import top.valvarex.timemachine.app.model.MathStatistics
import top.valvarex.timemachine.app.model.ProcessedGrowthHighlight
import top.valvarex.timemachine.app.model.ReportCachedData
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReportCacheManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val hour = 3600 * 1000L

    /** Saves a report for [date], then backdates its cachedAt by [ageHours]. */
    private fun cachedHoursAgo(date: Date, ageHours: Long) {
        val content = ASRDailyContent(MathStatistics(totalTime = 5.0), ProcessedGrowthHighlight(), null, DateFormatter.formatDate(date))
        ReportCacheManager.saveReport(context, content, date, 7)
        // The file is matched by the report_cache_7_ prefix and the date as yyyyMMdd. single fails
        // if the save left none or several matches.
        val file = context.cacheDir.listFiles()!!.single { it.name.startsWith("report_cache_7_") && it.name.contains(java.text.SimpleDateFormat("yyyyMMdd").format(date)) }
        file.writeText(Gson().toJson(ReportCachedData(date, content, Date(System.currentTimeMillis() - ageHours * hour), 7)))
    }

    @Test
    fun todaysReportExpiresAfter12HoursOtherDaysAfter24() {
        val today = Date()
        val earlier = Date(today.time - 3 * 24 * hour)
        // 13 hours lies between the 12-hour and 24-hour limits, so only the rule that depends on
        // the report's day decides each outcome.
        cachedHoursAgo(today, 13)
        cachedHoursAgo(earlier, 13)

        assertNull(ReportCacheManager.loadReportData(context, today, 7))
        assertNotNull(ReportCacheManager.loadReportData(context, earlier, 7))
    }
}
