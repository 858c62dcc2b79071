/*
 * Two pieces of chat list content live here. The class renders the recommended questions and sends
 * a clicked question through the view model only while its Boolean state is false. The top-level
 * function builds a lazy item lambda that shows the chat entry at the given index, with "::"
 * turned into a full-width colon. That lambda needs chat to be non-null and the index to be within
 * its bounds.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.chat.ChatViewModel
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRClassify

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
        // The flag is read when the click happens, not when render ran, so a question clicked
        // while a send is pending is dropped, not queued.
        if (!state.value) {
            viewModel.sendMessage(context, question)
        }
    }
    
    /**
     * Renders recommended questions with injected dependencies.
     */
    @Composable
    fun LazyItemScope.render() {
        // isPendingState passes a snapshot of the flag for display, while the click path checks
        // the live state again.
        RecommendedQuestions(
            isPendingState = state.value,
            onQuestionClick = { question ->
                sendQuestion(viewModel, context, state, question)
            }
        )
    }
}

/**
 * 条目内容块：渲染 chat 列表中的一条文本（"::" 换成全角冒号）。
 */
fun ChatItemContent(classify: ASRClassify): @Composable LazyItemScope.(Int) -> Unit = { index ->
    Text(
        text = classify.chat!![index].replace("::", "："),
        color = Color(0xFF424242),
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = 26.sp
    )
}
