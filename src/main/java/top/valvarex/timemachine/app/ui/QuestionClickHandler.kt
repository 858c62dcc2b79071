package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.State
import app.chat.ChatViewModel

/**
 * Handles clicking on a recommended question.
 */
class QuestionClickHandler(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val state: State<Boolean>
) {
    /**
     * Handles a question click event.
     */
    fun onQuestionClick(question: String) {
        // Clicks while a message is pending are ignored rather than queued.
        if (!state.value) {
            viewModel.sendMessage(context, question)
        }
    }
}
