/*
 * Waits 200 ms, then jumps without animation to index messages count plus offset. With offset -1
 * and three messages that is index 2; a negative index skips the scroll, and scroll exceptions are
 * ignored.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.model.ChatMessage

class ScrollToEnd200Coroutine(
    private val offset: Int,
    private val listState: LazyListState,
    private val messagesState: State<List<ChatMessage>>
) {
    suspend operator fun invoke() {
        delay(200)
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
