package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Binds the view's arguments ahead of time so the back content needs only onBack.
 */
internal class ChildInfoBackContent(
    private val title: String,
    private val options: Set<String>,
    private val childList: MutableState<List<ChildInfo>>
) {
    @Composable
    fun renderBackContent(onBack: () -> Unit) { FamilyMemberVoiceEnrollView(title, options, readChildList(childList), onBack) }
}

private fun readChildList(state: MutableState<List<ChildInfo>>): List<ChildInfo> = state.value
