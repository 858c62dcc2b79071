package top.valvarex.timemachine.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {
    /**
     * The activity is started by the rule, but nothing is shown until setContent is called inside
     * each test, after setUp has signed in.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val support = StandInTestSupport()
    private val toasts = ToastRecorder()
    private lateinit var tokens: TokenManager

    @Before fun setUp() {
        support.start()
        tokens = TokenManager.getInstance(support.context)
        // runBlocking makes sure the session is saved and userInfo is loaded before the screen
        // first reads it.
        runBlocking {
            tokens.saveAuthResponse(support.login())
            tokens.loadUserInfo()
        }
    }

    @After fun tearDown() {
        toasts.stop()
        support.stop()
    }

    private fun serverUser(): Map<String, Any?> = synchronized(support.server.store) {
        support.server.store.users.getValue(tokens.userId).toMap()
    }

    @Test
    fun usernameAndKeywordsAreSavedAndAnEmptyNameIsRefused() {
        compose.setContent { ScreenStackHost { ProfileEditScreen(onBack = {}, tokenManager = tokens) } }

        compose.onNodeWithText("编辑").performClick()
        // Three spaces are refused like an empty name, so the check looks at trimmed text; the
        // server row is not touched.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(15000) { toasts.messages.lastOrNull() == "用户名不能为空" }

        compose.onNode(hasSetTextAction()).performTextReplacement("小明爸爸")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // The server is checked before the local userInfo, then the screen is expected to show the
        // new name.
        compose.waitUntil(15_000) { serverUser()["username"] == "小明爸爸" }
        compose.waitUntil(15_000) { tokens.userInfo?.username == "小明爸爸" }
        compose.onNodeWithText("小明爸爸").assertExists()

        compose.onNodeWithText("从个人信息加载").performScrollTo().performClick()
        // Mixes an ASCII comma, a full-width comma and a repeated word. The server gets ["钢琴",
        // "画画"]: split on both commas, trimmed, with the repeat dropped and first-seen order kept.
        compose.onNode(hasSetTextAction()).performTextReplacement("钢琴, 画画，钢琴")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitUntil(15_000) { serverUser()["keywords"] == listOf("钢琴", "画画") }
        // Saved keywords are shown joined with ", ", and exactly once.
        compose.waitUntil(15_000) { compose.onAllNodesWithTextCount("钢琴, 画画") == 1 }
        compose.waitUntil(15000) { "关键词已保存" in toasts.messages }
    }

    @Test
    fun avatarPickedFromAlbumIsUploadedAndSaved() {
        val uri = Uri.parse("content://profile.test/avatar.png")
        // An 8×8 bitmap encoded as a real PNG, so the picked file can be decoded as an image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The shadow content resolver answers this content URI with the PNG bytes, standing in for
        // the album.
        shadowOf(support.context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        compose.setContent { ScreenStackHost { ProfileEditScreen(onBack = {}, tokenManager = tokens) } }

        compose.onNodeWithContentDescription("默认头像").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Takes the pick request the screen just launched and returns the URI as its successful
        // result.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        compose.waitUntil(10000) { serverUser()["avatar_url"] != null }
        val url = serverUser()["avatar_url"] as String
        // Avatars are stored under avatar/user/<userId>/, both in the saved URL and as an object
        // key.
        assertTrue(url, url.contains("avatar/user/${tokens.userId}/"))
        assertTrue(support.server.oss.objects.keys.any { it.startsWith("avatar/user/${tokens.userId}/") })
        // Success means the local userInfo holds the same URL as the server and a success toast
        // was shown.
        compose.waitUntil(15_000) { tokens.userInfo?.avatarUrl == url && "头像上传成功" in toasts.messages }
    }
}

/**
 * Counts the nodes whose text matches, so a wait can require exactly one match instead of just
 * any.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
