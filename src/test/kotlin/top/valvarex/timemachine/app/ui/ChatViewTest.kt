/*
 * Robolectric tests of ChatView on a 400x800dp screen, signed in with two family members and two
 * records on the local server. showChat hosts the page under a LocalScreenNavigator that stores
 * any opened page in openedPage and draws it over the chat, so a referenced record can be followed
 * into its detail. Questions go through ask(), and waitForAnswerDone treats an answer as finished
 * once both the retry text and the send button show. Tests cover streaming, stop, retry, session
 * history in ChatHistoryManager, a server error chunk, null history fields and the one-time
 * welcome bubble. chatChunkDelayMs slows the streamed chunks wherever a test must act mid-answer.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.BackendStandIn
import standin.chatChunkDelayMs
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.ChatHistoryManager
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.StreamingChatService
import top.valvarex.timemachine.app.util.TokenManager
import top.valvarex.timemachine.app.util.WelcomeMessageService

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ChatViewTest {
    @get:Rule val compose = createComposeRule()
    private val support = StandInTestSupport()
    /**
     * Compose state, so setting it recomposes the host to show or remove the opened page.
     */
    private var openedPage by mutableStateOf<(@Composable () -> Unit)?>(null)

    @Before
    fun setUp() {
        support.start()
        // Clears StreamingChatService's private static instance by reflection, so a service from
        // an earlier test is not reused.
        StreamingChatService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        runBlocking {
            TokenManager.getInstance(support.context).saveAuthResponse(support.login())
            val members = FamilyMemberManager.getInstance(support.context)
            members.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
            // This member's name and hobby appear in the welcome text and in a recommended
            // question that the tests look for.
            members.createNewFamilyMemberWithExtras("小明", null, "2019-03-01", "儿子", "画画", null, null, null, null)
            // Fetched from the server and cached, as after a first visit: the page then shows it from
            // the cache on the main thread. Its own fetch would resume on a worker thread under the
            // test's unconfined effect dispatcher (on the main thread in the app), where the write
            // can race the list's measure and never show.
            WelcomeMessageService.getWelcomeMessage(support.context)
        }
        // Both records belong to the current family; an answer counts how many of them match a
        // question, for example one for the dinosaur question.
        addRecord("小明在客厅画了一只恐龙", "0::5000::speaker-1::妈妈你看我画的恐龙")
        addRecord("晚饭时一起聊幼儿园", "0::5000::speaker-1::今天幼儿园吃了饺子")
        // The view model's coroutines resume on the main looper, as in the app.
        Dispatchers.resetMain()
    }

    @After
    fun tearDown() = support.stop()

    /**
     * Locks the store because the server thread reads it too; each record takes the store's next
     * id, and all records share one start time and a 5-second span.
     */
    private fun addRecord(smr: String, detail: String) = synchronized(support.server.store) {
        val store = support.server.store
        store.classifies.add(
            mutableMapOf(
                "id" to store.nextId++, "user_id" to FamilyMemberManager.getInstance(support.context).getCurrentFamilyId(),
                "start_time" to 1714730000000L, "st" to 0, "et" to 5000, "SMR" to smr, "TYPE" to "D", "FMT" to "m4a",
                "detail" to detail, "is_deleted" to 0
            )
        )
    }

    private fun showChat() {
        compose.setContent {
            // The navigator hands over a page that takes a close callback; that callback clears
            // openedPage, so closing the page returns to the chat.
            CompositionLocalProvider(LocalScreenNavigator provides { page -> openedPage = { page { openedPage = null } } }) {
                ChatView()
                // Drawn after ChatView in the same provider, so an opened page sits on top of the
                // chat.
                openedPage?.invoke()
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Both conditions must hold: the retry text comes with a finished answer, and the send button
     * shows only once streaming has ended.
     */
    private fun waitForAnswerDone() = compose.waitUntil(10_000) {
        compose.onAllNodesWithText("重试").fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun welcomeMessageAndRecommendedQuestionsShow() {
        showChat()
        waitForText("陪你记录小明的成长")
        compose.onNodeWithText("怎么帮小明提升画画？").assertExists()
    }

    @Test
    fun typedQuestionStreamsAnswerBuiltFromRecords_emptyOneIsNotSent() {
        showChat()
        waitForText("陪你记录小明的成长")
        // A blank question: after idling, no answer header appears, so nothing was sent.
        ask("   ")
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("关于「", substring = true).fetchSemanticsNodes().isEmpty())

        ask("小明画的恐龙")
        waitForAnswerDone()
        // The answer lists the summary of the one matching record out of two.
        compose.onNodeWithText("家里的记录中有 1 段相关内容：\n1. 小明在客厅画了一只恐龙", substring = true).assertExists()
        compose.onNodeWithText("以上结合了小明（", substring = true).assertExists()
    }

    @Test
    fun stopEndsStream() {
        // Slows each streamed chunk to 400 ms, so stop can be pressed while the answer is still
        // arriving.
        chatChunkDelayMs = 400L
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        waitForText("关于「小")
        compose.onNodeWithContentDescription("停止").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        // The sleep gives any chunks still in flight time to arrive; none of the later answer text
        // may show after stop.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("段相关内容", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun retrySendsLastQuestionAgain() {
        showChat()
        waitForText("陪你记录小明的成长")
        ask("幼儿园的饺子")
        waitForAnswerDone()
        compose.onNodeWithText("有 1 段相关内容", substring = true).assertExists()
        // Added after the first answer, so a retried answer must count two records, which proves
        // the question went to the server again.
        addRecord("周末去幼儿园开放日", "0::5000::speaker-1::幼儿园的老师很好")

        compose.onNodeWithText("重试").performScrollTo().performClick()
        waitForText("有 2 段相关内容")
        // The question bubble stays single, so retry replaces the old exchange instead of
        // appending a new one.
        assertEquals(1, compose.onAllNodesWithText("幼儿园的饺子").fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodesWithText("有 1 段相关内容", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun tappedRecommendedQuestionIsSent() {
        showChat()
        waitForText("怎么帮小明提升画画？")
        compose.onNodeWithText("怎么帮小明提升画画？").performClick()
        waitForText("关于「怎么帮小明提升画画？」")
    }

    @Test
    fun referencedRecordsLoadAndOpenInTheAudioDetail() {
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        // The reference card shows the record's start time, and its text also holds the record
        // summary.
        waitForText("沟通起点 · 2024年5月3日")
        compose.onNodeWithText("沟通起点 · ", substring = true).assertTextContains("小明在客厅画了一只恐龙")
        compose.onNodeWithText("沟通起点 · ", substring = true).performClick()
        // Clicking opens the audio detail through the navigator; its deep-dialogue tab proves that
        // the page is shown.
        waitForText("深度对话")
    }

    @Test
    fun sessionsAreSavedListedReopenedAndDeleted() {
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        waitForAnswerDone()

        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("对话历史").assertExists()
        compose.onNodeWithText("新建对话").performClick()
        compose.waitForIdle()
        // New chat clears the page, so the earlier question text is gone.
        assertTrue(compose.onAllNodesWithText("小明画的恐龙").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("小明画的恐龙").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("对话历史").assertDoesNotExist()
        compose.onNodeWithText("家里的记录中有 1 段相关内容", substring = true).assertExists()

        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("删除对话").assertExists()
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        assertTrue(ChatHistoryManager.loadAllSessions(support.context).isEmpty())
        compose.onAllNodesWithText("小明画的恐龙").fetchSemanticsNodes().let { assertEquals(1, it.size) } // 只剩对话页里的
    }

    @Test
    fun newChatStartsEmptySession() {
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        waitForAnswerDone()

        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("新建对话").performClick()
        waitForText("陪你记录小明的成长")
        assertFalse(compose.onAllNodesWithText("重试").fetchSemanticsNodes().isNotEmpty())

        ask("幼儿园的饺子")
        waitForAnswerDone()
        // The newest session is listed first, and each session is titled by its first question.
        assertEquals(
            listOf("幼儿园的饺子", "小明画的恐龙"),
            ChatHistoryManager.loadAllSessions(support.context).map { it.title }
        )
    }

    @Test
    fun sessionLoadedWhileAnAnswerStreamsKeepsItsMessages() {
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        waitForAnswerDone()
        val saved = ChatHistoryManager.loadAllSessions(support.context).single()
        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("新建对话").performClick()
        waitForText("陪你记录小明的成长")

        // With 100 ms chunks, the second answer is still streaming when the saved session is
        // opened.
        chatChunkDelayMs = 100L
        ask("幼儿园的饺子")
        waitForText("关于「幼")
        compose.onNodeWithContentDescription("历史记录").performClick()
        compose.onNodeWithText("小明画的恐龙").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        // Waits past the remaining chunks: the abandoned answer's record summary must not leak
        // into the reopened session, and the saved messages must stay unchanged.
        Thread.sleep(2_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("晚饭时一起聊幼儿园", substring = true).fetchSemanticsNodes().isEmpty())
        assertEquals(
            saved.messages.map { it.content },
            ChatHistoryManager.getSession(support.context, saved.sessionId)!!.messages.map { it.content }
        )
    }

    @Test
    fun errorChunkFromTheServerIsShownAsAFailedAnswer() {
        // Replaces the generation route with one event-stream reply that carries an error field
        // and then the DONE marker.
        support.server.route("POST", ApiConfig.PATH_GENERATION) {
            BackendStandIn.Reply(200, "data: {\"error\":\"模型暂时不可用\"}\n\ndata: [DONE]\n\n".toByteArray(), "text/event-stream")
        }
        showChat()
        waitForText("陪你记录小明的成长")
        ask("小明画的恐龙")
        waitForText("错误详情：\n模型暂时不可用")
    }

    @Test
    fun historyRecordsWithNullFieldsAreReadAsMessages() {
        // A null content is read as an empty string, and a null disclaimer does not stop parsing.
        val parsed = ChatHistoryManager.parseChatHistory(
            listOf("""{"content":"小明画了恐龙","isFromUser":false,"disclaimer":null}""", """{"content":null,"isFromUser":true}""")
        )
        assertEquals(listOf("小明画了恐龙" to false, "" to true), parsed.map { it.content to it.isFromUser })
    }

    @Test
    fun welcomeBubbleShowsOnceForAVersion() {
        // Reads the private backing flow by reflection, so the bubble can be hidden as a new
        // launch would hide it.
        @Suppress("UNCHECKED_CAST")
        val bubble = WelcomeMessageService::class.java.getDeclaredField("mutableBubbleVisible")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<Boolean>
        WelcomeMessageService.checkWelcomeTrigger(support.context)
        assertTrue(WelcomeMessageService.bubbleVisible.value)
        bubble.value = false // a new launch starts with the bubble hidden
        // A second trigger for the same version leaves the bubble hidden, because it was already
        // shown once.
        WelcomeMessageService.checkWelcomeTrigger(support.context)
        assertFalse(WelcomeMessageService.bubbleVisible.value)
    }
}
