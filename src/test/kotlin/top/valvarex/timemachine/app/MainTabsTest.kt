package top.valvarex.timemachine.app

import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.chatChunkDelayMs
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

/** A signed-in user who finished onboarding starts on the tab bar and reaches each tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainTabsTest {
    private val support = StandInTestSupport()

    @get:Rule(order = 0)
    val signedIn = object : ExternalResource() {
        override fun before() {
            support.start()
            val tokens = TokenManager.getInstance(support.context)
            // runBlocking is used because saving the auth response suspends and rule setup runs
            // synchronously.
            runBlocking { tokens.saveAuthResponse(support.login()) }
            tokens.setRegistrationCompleted(true)
        }
        override fun after() = support.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each wait gives up after 10 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachTabOpensItsScreen() {
        // The records tab's empty-state text shows the start screen has loaded.
        waitForText("暂无内容")
        compose.onNodeWithText("AI助手").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("分析").performClick()
        waitForText("亲子沟通分析模型")
        compose.onNodeWithText("我的").performClick()
        waitForText("13800000000")
        compose.onNodeWithText("记录").performClick()
        waitForText("暂无内容")
    }

    /** The chat's own controls lie above the overlaid tab bar: finger touches reach them, not a tab. */
    @Test
    fun chatTabSendsAndStartsNewChatAboveTheTabBar() {
        waitForText("暂无内容")
        compose.onNodeWithText("AI助手").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("今天吃了什么")
        // Measures the unmerged icon node itself, so the touch target must be at least 24 dp each
        // way.
        compose.onNodeWithContentDescription("发送", useUnmergedTree = true).assertWidthIsAtLeast(24.dp).assertHeightIsAtLeast(24.dp)
        chatChunkDelayMs = 300L
        // A touch at the button's centre rather than a semantics click. It fails if the overlaid
        // tab bar takes the event.
        compose.onNodeWithContentDescription("发送").performTouchInput { click(center) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止", useUnmergedTree = true).assertWidthIsAtLeast(24.dp).assertHeightIsAtLeast(24.dp)
        // Waits for 重试 and for the reply quoting the question before moving on.
        waitForText("重试")
        compose.onNodeWithText("关于「今天吃了什么」", substring = true).assertExists()

        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("新建对话").performTouchInput { click(center) }
        // The sent question must vanish once a new chat has started, and the empty input again
        // offers 发送.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("今天吃了什么").fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
    }
}
