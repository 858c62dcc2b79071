/*
 * Robolectric tests of MainApplication's start-up against StandInTestSupport, started before and
 * stopped after each test. The first test checks the installed crash handler, the push
 * notification channel and the stored device id. The second test plants two log files dated an old
 * day. It then advances the main looper to show the log upload starts at three seconds. It checks
 * that each day is merged into one uploaded object and that a later upload run skips the day
 * already sent.
 */
package top.valvarex.timemachine.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.ut.device.UTDevice
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.valvarex.timemachine.app.util.AppLogger
import top.valvarex.timemachine.app.util.LogCategory
import top.valvarex.timemachine.app.util.LogUploadManager
import top.valvarex.timemachine.app.util.StandInTestSupport

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val support = StandInTestSupport()
    private val app = support.context

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun launchInstallsCrashHandlerAndRegistersPush() {
        assertTrue(app is MainApplication)
        // Matches MainApplication itself or any nested or anonymous class of it, since those names
        // start with its name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(MainApplication::class.java.name))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("valvarex_push"))
        // The device_id saved in PushToken prefs must equal the UTDID.
        assertEquals(UTDevice.getUtdid(app), app.getSharedPreferences("PushToken", Context.MODE_PRIVATE).getString("device_id", null))
    }

    @Test
    fun logsAreMergedByDayAndUploadedThreeSecondsAfterLaunch() {
        // Gives today a log entry before the upload timer fires.
        AppLogger.e("录音上传失败", LogCategory.AUDIO)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Noon of that day in the default zone, which keeps the file's timestamp well clear of
        // midnight.
        val oldDay = day.parse("2024-01-01")!!.time + 12 * 3600_000L
        // A base file and a _1 file for the same day, which must end up in one upload.
        for (name in listOf("log_2024-01-01.log", "log_2024-01-01_1.log")) {
            File(app.filesDir, "Logs/$name").apply { writeText("旧日志 $name\n"); setLastModified(oldDay) }
        }
        val objects = support.server.oss.objects

        // After 2 s of looper time nothing is uploaded. The next second reaches the 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(objects.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls wall-clock time for up to 10 s until both objects have arrived.
        while (objects.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        val uploaded = objects.mapValues { String(it.value) }
        assertEquals(2, uploaded.size)
        // single fails if no key or several keys match, so the old day must appear exactly once
        // with both files merged.
        val old = uploaded.entries.single { it.key.startsWith("log/android/") && it.key.endsWith("_2024-01-01.log") }.value
        assertTrue(old.contains("旧日志 log_2024-01-01.log") && old.contains("=== 文件: log_2024-01-01_1.log ==="))
        val today = uploaded.entries.single { it.key.endsWith("_${day.format(Date())}.log") }.value
        assertTrue(today.contains("ERROR [音频] 录音上传失败"))

        // The uploaded day's files are marked, so the next run leaves that day alone
        val prefs = app.getSharedPreferences("log_upload_prefs", Context.MODE_PRIVATE)
        // Waits, under the same deadline, until the upload time is recorded, so the second run
        // sees the marked day.
        while (!prefs.contains("last_log_upload_time") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The second run's results must not include the day already uploaded.
        val again = runBlocking { LogUploadManager.uploadAllLogs(app) }.getOrThrow()
        assertTrue(again.none { it.endsWith("_2024-01-01.log") })
    }
}
