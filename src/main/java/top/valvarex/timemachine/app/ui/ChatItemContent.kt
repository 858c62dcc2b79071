package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.chat.ChatViewModel

/**
 * Constructor-inject context, state, and viewModel for item rendering.
 */
class ChatItemContent(
    private val state: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val context: Context
) {
    /**
     * Sends a message if not already pending.
     */
    private fun sendQuestion(viewModel: ChatViewModel, context: Context, state: State<Boolean>, question: String) {
        // Questions are dropped, not queued, while the pending state is true.
        if (!readPendingState(state)) {
            viewModel.sendMessage(context, question)
        }
    }
    
    /**
     * Renders recommended questions with injected dependencies.
     */
    @Composable
    fun LazyItemScope.render() {
        // Pending is read during composition for display, and read again at click time inside
        // sendQuestion.
        RecommendedQuestions(
            isPendingState = readPendingState(state),
            onQuestionClick = { question ->
                sendQuestion(viewModel, context, state, question)
            }
        )
    }
}
