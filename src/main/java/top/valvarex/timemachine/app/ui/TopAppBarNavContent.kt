package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.ChatViewComposables
import app.chat.ChatViewModel

/**
 * Content callable that renders an action icon button for the TopAppBar.
 */
class TopAppBarNavContent(
    private val viewModel: ChatViewModel
) {
    /**
     * Renders the action icon button.
     */
    @Composable
    fun RowScope.render() {
        IconButton(
            onClick = { onHistoryClick() },
            content = ChatViewComposables.historyIconPainter()
        )
    }
    
    /**
     * Forwards the click to the view model.
     */
    private fun onHistoryClick() {
        // A click calls showHistory on the view model; no navigation happens here.
        viewModel.showHistory()
    }
}
