package top.valvarex.timemachine.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.TokenManager

@RunWith(RobolectricTestRunner::class)
class ProfileViewTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val tab = RecordTabSupport()
    private lateinit var toasts: ToastRecorder
    private val tokens get() = TokenManager.getInstance(tab.context)

    @Before fun setUp() {
        tab.start()
        toasts = ToastRecorder()
    }
    @After fun tearDown() {
        toasts.stop()
        tab.stop()
    }

    /**
     * The condition is checked after each idle. The deadline is checked only when the condition
     * fails, so a condition that turns true exactly at the deadline still passes. Between tries
     * the thread sleeps 50 ms to let background work run.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; toasts: ${toasts.messages}" }
            Thread.sleep(50)
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** The profile tab as MainTabBar shows it; a page pushed through LocalScreenNavigator replaces it until it calls back. */
    private fun showTab() = compose.setContent {
        // The page is a composable that takes a back callback. The navigator installs it, and
        // calling that callback clears it, which brings ProfileView back.
        var page by remember { mutableStateOf<(@Composable (() -> Unit) -> Unit)?>(null) }
        CompositionLocalProvider(LocalScreenNavigator provides { page = it }) {
            val shown = page
            if (shown != null) shown { page = null } else ProfileView(Modifier.fillMaxSize())
        }
    }

    @Test
    fun showsTheAccount() {
        showTab()
        waitForText("13800000000")
        compose.onNodeWithText("个人资料").assertExists()
    }

    @Test
    fun localRecordingsAreListedByDayAndATranscriptIsViewedAndEdited() {
        val today = System.currentTimeMillis() - 60_000
        // 3 × 24 × 3600_000 = 259,200,000 ms, three days before today's recording, so the two
        // files fall on different days.
        val earlier = today - 3 * 24 * 3600_000L
        tab.addRecording(today, 5)
        val dir = AudioRecordManager.getInstance(tab.context).cacheDir.apply { mkdirs() }
        val audio = tab.standIn.server.oss.objects.getValue("audio/${tab.familyId}/${tab.familyId}_$today.wav")
        // Local files are named <familyId>_<startTime>.wav, which is how the page reads their
        // start times.
        File(dir, "${tab.familyId}_$today.wav").writeBytes(audio)
        File(dir, "${tab.familyId}_$earlier.wav").writeBytes(audio)
        // Only the part after the last "|" is shown and edited; what comes before it is kept.
        synchronized(tab.standIn.server.store) {
            // Puts a prefix before the stored text to show that edits keep everything up to the
            // last "|".
            tab.standIn.server.store.asrResults.single { it["start_time"] == today }.compute("text") { _, t -> "平静|$t" }
        }
        // Uses the same yyyy-MM-dd form as the day headings on the local-recordings page.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        showTab()

        compose.onNodeWithText("本地录音").performScrollTo().performClick()
        waitForText(day.format(Date(earlier)))
        // Two days, each heading reporting a single recording.
        assertEquals(2, compose.onAllNodesWithText("1 个录音").fetchSemanticsNodes().size)

        compose.onNodeWithText(day.format(Date(today))).performClick()
        compose.onNodeWithText("查看文本").performClick()
        waitForText("第1段：有声音", substring = true)

        compose.onNodeWithText("编辑").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("妈妈在讲故事")
        // The server text keeps its 平静| prefix; only the part after it is replaced.
        compose.onNodeWithText("完成").performClick()
        waitFor {
            synchronized(tab.standIn.server.store) {
                tab.standIn.server.store.asrResults.single { it["start_time"] == today }["text"] == "平静|妈妈在讲故事"
            }
        }
        waitForText("妈妈在讲故事")
        waitFor { "文本已保存" in toasts.messages }
    }

    @Test
    fun favouritesOpenFromTheProfile() {
        tab.addFavouriteRecording(System.currentTimeMillis() - 60_000, 5)
        showTab()

        compose.onNodeWithText("我的收藏").performScrollTo().performClick()
        waitForText("录音 5 秒")
    }

    @Test
    fun logoutReturnsToLogin() {
        showTab()
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        // 退出 confirms the logout dialog opened by 退出登录.
        compose.onNodeWithText("退出").performClick()
        waitFor { !tokens.loggedInFlow.value }
    }

    @Test
    fun confirmedAccountDeletionDeletesTheAccountOnTheServerAndReturnsToLogin() {
        val userId = tokens.userId
        showTab()
        compose.onNodeWithText("注销账户").performScrollTo().performClick()
        // Cancelling the dialog leaves the session untouched.
        compose.onNodeWithText("取消").performClick()
        assertTrue(tokens.loggedInFlow.value)

        compose.onNodeWithText("注销账户").performScrollTo().performClick()
        // The click-action filter picks the confirm button rather than another node with the same
        // text.
        compose.onNode(hasText("确认注销") and hasClickAction()).performClick()
        waitFor { !tokens.loggedInFlow.value }
        assertFalse(synchronized(tab.standIn.server.store) { tab.standIn.server.store.users.containsKey(userId) })
    }

    @Test
    fun aLocalRecordingIsAnalysedIntoARecord() {
        val start = System.currentTimeMillis() - 60_000
        val dir = AudioRecordManager.getInstance(tab.context).cacheDir.apply { mkdirs() }
        // A five-second WAV that exists only on the phone; analysing it must create a server
        // record with the same start time.
        File(dir, "${tab.familyId}_$start.wav").writeBytes(tab.wav(5))
        showTab()
        compose.onNodeWithText("本地录音").performScrollTo().performClick()
        waitForText("1 个录音")
        compose.onNodeWithText("1 个录音").performClick()

        compose.onNodeWithText("语音分析").performClick()
        waitFor { synchronized(tab.standIn.server.store) { tab.standIn.server.store.classifies.any { it["start_time"] == start } } }
        waitFor { "语音分析已完成" in toasts.messages }
    }

    @Test
    fun aLocalRecordingIsDeletedAfterTheConfirmDialog() {
        val start = System.currentTimeMillis() - 60_000
        val file = File(AudioRecordManager.getInstance(tab.context).cacheDir.apply { mkdirs() }, "${tab.familyId}_$start.wav")
        file.writeBytes(tab.wav(1))
        showTab()
        compose.onNodeWithText("本地录音").performScrollTo().performClick()
        waitForText("1 个录音")
        compose.onNodeWithText("1 个录音").performClick()

        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("取消").performClick()
        assertTrue(file.exists())
        compose.onNodeWithText("删除").performClick()
        // Both the list and the dialog show 删除; the ancestor filter picks the button inside the
        // dialog.
        compose.onNode(hasText("删除") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitForText("暂无本地录音")
        assertFalse(file.exists())
    }

    @Test
    fun failedAccountDeletionKeepsTheUserSignedIn() {
        showTab()
        compose.onNodeWithText("注销账户").performScrollTo().performClick()
        // Stopped after the dialog is open, so the deletion request fails; the session must
        // survive and a 注销失败 toast must explain why.
        tab.standIn.server.stop()
        compose.onNode(hasText("确认注销") and hasClickAction()).performClick()
        waitFor { toasts.messages.any { it.startsWith("注销失败") } }
        assertTrue(tokens.loggedInFlow.value)
    }
}
