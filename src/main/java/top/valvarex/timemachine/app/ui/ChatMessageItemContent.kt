/*
 * Renders one chat message as a MessageBubble inside a lazy list, wiring four callbacks built from
 * the view model, context and shared states. An instance is itself item-content, so invoke just
 * forwards the scope and index, which must be within messages.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.chat.ChatViewModel
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ChatMessage

class ChatMessageItemContent(
    private val messages: List<ChatMessage>,
    private val streamingState: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val classifyState: MutableState<ASRClassify?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    private fun renderChatMessageItem(scope: LazyItemScope, index: Int) {
        MessageBubble(
            message = messages[index],
            onQuestionClick = remember(streamingState, viewModel, context) {
                QuestionClickHandler(viewModel, context, streamingState)::onQuestionClick
            },
            onActionClick = remember(viewModel, context) { ActionClickHandler(viewModel, context)::onActionClick },
            onContentCopy = remember(viewModel) { ContentCopyHandler(viewModel)::onContentCopy },
            onClassifySelect = remember { ClassifySelectHandler(classifyState)::onClassifySelected }
        )
    }

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        renderChatMessageItem(scope, index)
    }
}
