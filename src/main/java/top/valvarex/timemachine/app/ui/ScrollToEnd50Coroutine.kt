/*
 * Waits 50 ms, then jumps without animation to index messages count plus offset. With offset 0 and
 * four messages it targets index 4; a negative index skips the scroll, and exceptions are
 * swallowed.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.model.ChatMessage

class ScrollToEnd50Coroutine(
    private val offset: Int,
    private val listState: LazyListState,
    private val messagesState: State<List<ChatMessage>>
) {
    suspend operator fun invoke() {
        delay(50)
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
