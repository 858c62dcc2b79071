/*
 * Robolectric Compose tests of AboutView shown inside ScreenStackHost, signed in against the local
 * server that StandInTestSupport runs. Before each test, setUp starts that server and saves a
 * login token. The update test checks twice: first it expects the already-latest toast, then
 * publish() POSTs a 2.0.0 release and the test follows the update alert to the VIEW intent it
 * starts. The second test opens each policy page and closes it with its back button.
 */
package top.valvarex.timemachine.app.ui

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AboutViewTest {
    // Effects and remembered scopes run on the main thread, as in the app: the update alert's
    // version fetch resumed on an IO thread under the default unconfined dispatcher and at times
    // never showed.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * Runs the local server and supplies the application context; start() must run before login()
     * in setUp.
     */
    private val support = StandInTestSupport()
    /**
     * Collects toast texts shown during a test; tearDown stops it before the server goes down.
     */
    private val toasts = ToastRecorder()

    @Before fun setUp() {
        support.start()
        // runBlocking makes sure the token is stored before any test body starts, so the page's
        // version requests are signed in.
        runBlocking { TokenManager.getInstance(support.context).saveAuthResponse(support.login()) }
    }

    @After fun tearDown() {
        toasts.stop()
        support.stop()
    }

    /** What the release side does: publishes a version on the stand-in. */
    private fun publish(release: Map<String, Any>) {
        // POSTs to the app-version path under the same ApiConfig base URL that the app reads, so
        // the next check sees this release.
        val conn = URL(ApiConfig.getBaseUrl() + ApiConfig.PATH_APP_VERSION).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The release map is sent as a Gson JSON body; use closes the stream once it is written.
        conn.outputStream.use { it.write(Gson().toJson(release).toByteArray()) }
        // Reading responseCode completes the request, and anything but 200 fails here rather than
        // in a later UI wait.
        assertEquals(200, conn.responseCode)
    }

    @Test
    fun showsTheVersionAndChecksForAnUpdate() {
        compose.setContent { ScreenStackHost { AboutView() } }
        compose.onNodeWithText("1.0.0").assertExists()

        compose.onNodeWithText("检查更新").performClick()
        // With no newer release published yet, the check ends in the already-latest toast;
        // waitUntil polls for up to 15 seconds.
        compose.waitUntil(15000) { toasts.messages.contains("当前已是最新版本") }

        val url = ApiConfig.getBaseUrl() + "/download/app-2.0.0.apk"
        // download_url is the exact string that is later asserted as the intent's data.
        publish(mapOf("version_name" to "2.0.0", "version_code" to 2, "release_notes" to "修复录音问题", "download_url" to url))
        compose.onNodeWithText("检查更新").performClick()
        // The alert title must appear before its version line and notes are checked.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("发现新版本")).fetchSemanticsNodes().isNotEmpty() }
        // The alert fetches the version info itself
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("版本 2.0.0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("修复录音问题").assertExists()

        compose.onNodeWithText("立即更新").performClick()
        // Robolectric records activities started from the application; nextStartedActivity returns
        // the one launched by the update button.
        val started = shadowOf(support.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    @Test
    fun privacyPolicyAndUserAgreementOpenAndClose() {
        compose.setContent { ScreenStackHost { AboutView() } }

        compose.onNodeWithText("隐私政策").performClick()
        compose.onNodeWithText("1. 信息收集").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        // The back button removes the policy page from the screen stack, so its first heading is
        // gone.
        compose.onNodeWithText("1. 信息收集").assertDoesNotExist()

        compose.onNodeWithText("用户协议").performClick()
        compose.onNodeWithText("1. 协议的接受").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("1. 协议的接受").assertDoesNotExist()
    }
}
