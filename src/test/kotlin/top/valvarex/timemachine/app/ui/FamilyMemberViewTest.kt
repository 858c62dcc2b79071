/*
 * Robolectric test of FamilyMemberView in ScreenStackHost, checking that adding, editing and
 * deleting members reach the server store. setUp signs in and creates one member. It then clears
 * the manager's cache and reloads from the server, so the page starts from the server's data.
 * serverNicknames reads the current family's nicknames under the store lock, and each UI step
 * waits until that list matches.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

@RunWith(RobolectricTestRunner::class)
class FamilyMemberViewTest {
    @get:Rule val compose = createComposeRule()
    private val support = StandInTestSupport()
    private val toasts = ToastRecorder()
    private lateinit var manager: FamilyMemberManager

    @Before fun setUp() {
        support.start()
        manager = FamilyMemberManager.getInstance(support.context)
        runBlocking {
            TokenManager.getInstance(support.context).saveAuthResponse(support.login())
            manager.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
            manager.clearCache()
            // Clearing and then reloading makes the local list hold exactly what the server holds.
            manager.loadFamilyMembersFromServer()
        }
    }

    @After fun tearDown() {
        toasts.stop()
        support.stop()
    }

    /**
     * Locked because the server thread writes the store while the test reads it.
     */
    private fun serverNicknames(): List<Any?> = synchronized(support.server.store) {
        support.server.store.membersOf(manager.getCurrentFamilyId()).map { it["nickname"] }
    }

    @Test
    fun membersAreListedAddedEditedAndDeletedOnTheServer() {
        compose.setContent { ScreenStackHost { FamilyMemberView() } }
        compose.onNodeWithText("妈妈").assertExists()

        compose.onNodeWithContentDescription("添加成员").performClick()
        // Each field is found by its label text together with a text-input action.
        compose.onNode(hasSetTextAction() and hasText("角色")).performTextReplacement("儿子")
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextReplacement("小明")
        // The confirm button may lie below the visible part of the form, so it is scrolled into
        // view before the click.
        compose.onNodeWithText("确定").performScrollTo().performClick()
        compose.waitUntil(15_000) { serverNicknames() == listOf("妈妈", "小明") }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("小明")).fetchSemanticsNodes().isNotEmpty() }

        // Index 1 is the second row's edit button, the newly added member.
        compose.onAllNodesWithContentDescription("编辑")[1].performClick()
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextReplacement("明明")
        compose.onNodeWithText("确定").performScrollTo().performClick()
        compose.waitUntil(15_000) { serverNicknames() == listOf("妈妈", "明明") }

        // Waits until both rows show delete buttons, then deletes the first row, the original
        // member.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        // The confirm dialog's button has the same text as the row action.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(15_000) { serverNicknames() == listOf("明明") }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("妈妈")).fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(15000) { "家庭成员删除成功" in toasts.messages }
    }
}
