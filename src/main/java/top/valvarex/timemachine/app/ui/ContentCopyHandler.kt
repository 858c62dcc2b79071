package top.valvarex.timemachine.app.ui

import app.chat.ChatViewModel

/**
 * Handles copying of bubble content.
 */
class ContentCopyHandler(
    private val viewModel: ChatViewModel
) {
    /**
     * Handles a content copy event.
     */
    fun onContentCopy(content: String) {
        // The copied content is handed to the view model's editing content.
        viewModel.updateEditingContent(content)
    }
}
