/*
 * Jumps straight to index messages count plus offset, with no delay and no animation. A negative
 * result, such as zero messages with offset -1, skips the scroll, and scroll exceptions are
 * swallowed.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import top.valvarex.timemachine.app.model.ChatMessage

class ScrollToEndImmediateCoroutine(
    private val offset: Int,
    private val listState: LazyListState,
    private val messagesState: State<List<ChatMessage>>
) {
    suspend operator fun invoke() {
        val lastIndex = messagesState.value.size + offset
        if (lastIndex >= 0) {
            try {
                listState.scrollToItem(lastIndex)
            } catch (e: Exception) {
                // no-op
            }
        }
    }
}
