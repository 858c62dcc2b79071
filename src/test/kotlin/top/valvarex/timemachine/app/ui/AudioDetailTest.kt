package top.valvarex.timemachine.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

/**
 * The audio detail page hosted on its own, signed in on the backend stand-in, with one record of
 * the family held by the stand-in.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AudioDetailTest {
    // Effects and remembered scopes run on the main thread, as in the app.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    private val support = StandInTestSupport()
    private lateinit var record: MutableMap<String, Any?>

    @Before
    fun setUp() {
        support.start()
        runBlocking {
            TokenManager.getInstance(support.context).saveAuthResponse(support.login())
            FamilyMemberManager.getInstance(support.context)
                .createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
        }
        // st and et span the whole record, 0 to 10000 ms. Each detail line is
        // start::end::speaker::text, giving two segments of 0–4000 and 4000–10000.
        record = mutableMapOf(
            "id" to 900, "user_id" to FamilyMemberManager.getInstance(support.context).getCurrentFamilyId(),
            "start_time" to 1_700_000_000_000L, "st" to 0, "et" to 10000, "SMR" to "一起读绘本", "TYPE" to "A",
            "FMT" to "m4a", "KEY_WORDS" to listOf("绘本", "阅读"), "note" to "睡前", "is_deleted" to 0,
            "detail" to "0::4000::speaker-1::我们来读书吧\n4000::10000::speaker-2::好呀"
        )
        synchronized(support.server.store) { support.server.store.classifies.add(record) }
        // Coroutines of the page run on the real main thread, as in the app.
        Dispatchers.resetMain()
    }

    @After fun tearDown() = support.stop()

    /** The record as the app receives it from the server. */
    private fun classify(): ASRClassify = Gson().fromJson(Gson().toJson(record), ASRClassify::class.java)

    private fun field(key: String): Any? = synchronized(support.server.store) { record[key] }

    private fun waitForServer(key: String, expected: Any?) {
        compose.waitUntil(15_000) { field(key) == expected }
    }

    @Test
    fun summaryKeywordsAndNoteAreShownAndEditsSavedToServer() {
        compose.setContent { showAudioDetail(classify()) {} }
        compose.onNodeWithText("一起读绘本").assertExists()
        compose.onNodeWithText("绘本，阅读").assertExists()
        compose.onNodeWithText("睡前").assertExists()

        val edits = listOf("一起读绘本和唱歌", "绘本，唱歌", "睡前半小时")
        edits.forEachIndexed { i, text ->
            compose.onAllNodes(hasSetTextAction())[i].performClick().performTextReplacement(text)
            compose.onNodeWithText("保存").performClick()
        }

        waitForServer("SMR", "一起读绘本和唱歌")
        // Keywords typed with a full-width comma are stored as a list.
        waitForServer("KEY_WORDS", listOf("绘本", "唱歌"))
        waitForServer("note", "睡前半小时")
    }

    @Test
    fun transcriptPlaysSegmentBySegmentWithSpeed() {
        val userId = record["user_id"]
        // Once audio plays, the highlight follows it on its own (the first segment plays on to the
        // end), so the audio is held back while the test steps through the segments.
        val audioHeld = support.holdAudio(RecordTabSupport().wav(10))
        val player = AudioPlayer.getInstance(support.context)
        compose.setContent { showAudioDetail(classify()) {} }
        compose.onNodeWithText("对话").performClick()

        compose.onNodeWithContentDescription("下一段").performClick()
        waitForText("1/2")
        compose.onNodeWithContentDescription("下一段").performClick()
        waitForText("2/2")
        compose.onNodeWithContentDescription("上一段").performClick()
        waitForText("1/2")
        // The player is on the first segment, to be played on to the end of the record.
        assertEquals("ASR_RES_${userId}_${record["start_time"]}_0_10000", player.currentItemIdFlow.value)

        compose.onNodeWithText("2x").performClick()
        // The speed is read from the player itself rather than from the button's state.
        assertEquals(2f, speed(), 0f)
        compose.onNodeWithText("1x").performClick()
        assertEquals(1f, speed(), 0f)
        audioHeld.countDown()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun waveformBarsFillTheirBox() {
        lateinit var view: View
        compose.setContent { view = LocalView.current; AudioDetailWaveformView(List(100) { 0.8f }, progress = 0f) }
        compose.waitForIdle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Bars of 0.8 cross the middle of the 56dp box.
        val middle = (28 * view.resources.displayMetrics.density).toInt()
        assertTrue((0 until bitmap.width).any { bitmap.getPixel(it, middle) != Color.WHITE })
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads AudioPlayer's private "player" field by reflection, so renaming that field breaks this
     * helper.
     */
    private fun speed(): Float = (AudioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }
        .get(AudioPlayer.getInstance(support.context)) as androidx.media3.common.Player).playbackParameters.speed

    @Test
    fun speakerOfALineIsChangedAndSaved() {
        compose.setContent { showAudioDetail(classify()) {} }
        compose.onNodeWithText("对话").performClick()
        waitForText("角色1")
        compose.onNodeWithText("角色1").performClick()
        compose.onNodeWithText("选择家庭成员").assertExists()
        compose.onNodeWithText("妈妈").performClick()

        // Only the first line's speaker field changes; the second line keeps speaker-2.
        waitForServer("detail", "0::4000::妈妈_妈妈::我们来读书吧\n4000::10000::speaker-2::好呀")
        // The line shows its new speaker at once.
        compose.onNodeWithText("妈妈").assertExists()
        compose.onNodeWithText("角色1").assertDoesNotExist()
    }

    @Test
    fun questionInDeepDialogueGetsStreamedAnswer() {
        compose.setContent { showAudioDetail(classify()) {} }
        compose.onNodeWithText("深度对话").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("读绘本有什么好处")
        compose.onNodeWithContentDescription("发送").performClick()

        // The LLM stand-in answers from the family's records, piece by piece.
        compose.waitUntil(10000) {
            // The answer counts the one matching record and quotes its summary.
            compose.onAllNodesWithText("家里的记录中有 1 段相关内容：\n1. 一起读绘本", substring = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitUntil(10000) { compose.onAllNodesWithText("以上内容由 AI 根据家庭记录生成，仅供参考").fetchSemanticsNodes().isNotEmpty() }
        // The deep dialogue offers no retry.
        compose.onNodeWithText("重试").assertDoesNotExist()
    }

    @Test
    fun recordIsFavouritedAndShared() {
        // The app shows toasts in its top overlay.
        compose.setContent { Box { showAudioDetail(classify()) {}; TopToastOverlay() } }
        compose.onNodeWithContentDescription("收藏").performClick()
        waitForServer("is_deleted", 2)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("已添加到收藏").fetchSemanticsNodes().isNotEmpty() }
        // The favourite button's description flips once the record is favourited.
        compose.onNodeWithContentDescription("取消收藏").assertExists()

        compose.onNodeWithContentDescription("Share").performClick()
        compose.onNodeWithText("分享给好友").performClick()
        // No WeChat on this device: ShareManager says so instead of sending.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("请先安装微信").fetchSemanticsNodes().isNotEmpty() }
    }
}
