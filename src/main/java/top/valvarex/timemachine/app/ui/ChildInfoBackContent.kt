/*
 * Passes the role values, the child list read from shared state, and onBack to
 * FamilyMemberVoiceEnrollView.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChildInfoBackContent(
    private val selfRole: String,
    private val otherMemberRoles: Set<String>,
    private val childList: MutableState<List<ChildInfo>>
) {
    /**
     * Reading the state inside this composable makes it recompose when the list changes.
     */
    @Composable
    fun renderBackContent(onBack: () -> Unit) { FamilyMemberVoiceEnrollView(selfRole, otherMemberRoles, childList.value, onBack) }
}
