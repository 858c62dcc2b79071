/*
 * Checks under Robolectric that the daily log file under filesDir/Logs gets ERROR and WARN lines
 * while the debug message is left out of it. It also checks that the network check reports no
 * connection when the connectivity shadow has no active network.
 */
package top.valvarex.timemachine.app.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyLogTest {
    @Test
    fun warningsAndErrorsGoToTheDaysFileAndDebugIsDropped() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        DailyLogFileWriter.init(context)

        AppLogger.e("下载失败，响应码: 500", LogCategory.AUDIO)
        AppLogger.warn("基础网络检查失败：无可用网络接口", LogCategory.NETWORK)
        AppLogger.d("开始上传日志文件到OSS", LogCategory.STORAGE)

        // The expected path is Logs/log_ plus the current day as yyyy-MM-dd in the default locale.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lines = File(context.filesDir, "Logs/log_$day.log").readLines()
        // The expected line format is a bracketed date and time to milliseconds, then the level,
        // then the category label in brackets, then the message.
        assertTrue(lines[0].matches(Regex("""\[\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}] ERROR \[音频] 下载失败，响应码: 500""")))
        assertTrue(lines[1].endsWith("WARN [网络] 基础网络检查失败：无可用网络接口"))
        assertFalse(lines.any { it.contains("开始上传日志文件到OSS") })
    }

    @Test
    fun withoutAnActiveNetworkTheNetworkCheckFails() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With the active network info cleared, both the returned result and the isConnected flow
        // are expected to be false.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        assertFalse(NetworkMonitor.checkNetworkAvailable(context))
        assertFalse(NetworkMonitor.isConnected.value)
    }
}
