/*
 * After 400 ms, scrolls to index messages count plus offset in two steps: an animated scroll, then
 * after 200 ms an instant scroll to the same index. A negative index returns early, and an
 * exception in either step ends quietly.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.model.ChatMessage

class ScrollToEndStepsCoroutine(
    private val offset: Int,
    private val listState: LazyListState,
    private val messagesState: State<List<ChatMessage>>
) {
    suspend operator fun invoke() {
        delay(400)
        val lastIndex = messagesState.value.size + offset
        if (lastIndex < 0) return
        try {
            listState.animateScrollToItem(lastIndex, 0)
            delay(200)
            listState.scrollToItem(lastIndex, 0)
        } catch (e: Exception) {
            // no-op
        }
    }
}
