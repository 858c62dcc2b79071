package top.valvarex.timemachine.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

/** A signed-in user who finished onboarding starts on the tab bar and reaches each tab. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    private val support = StandInTestSupport()

    @get:Rule(order = 0)
    val signedIn = object : ExternalResource() {
        override fun before() {
            support.start()
            val tokens = TokenManager.getInstance(support.context)
            runBlocking { tokens.saveAuthResponse(support.login()) }
            tokens.setRegistrationCompleted(true)
        }
        override fun after() = support.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachTabOpensItsScreen() {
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
}
