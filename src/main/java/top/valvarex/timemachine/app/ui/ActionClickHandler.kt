package top.valvarex.timemachine.app.ui

import android.content.Context
import app.chat.ChatViewModel

/**
 * Handles clicking on an action button.
 */
class ActionClickHandler(
    private val viewModel: ChatViewModel,
    private val context: Context
) {
    /**
     * Handles an action button click event.
     */
    fun onActionClick() {
        // Every click retries the last message; no pending check is made.
        viewModel.retryLastMessage(context)
    }
}
