package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.model.ChatMessage
import app.chat.ChatViewModel

/**
 * Implements auto-scroll LaunchedEffect logic
 */
class AutoScrollCoroutine(
    private val offset: Int,
    private val listState: LazyListState,
    private val viewModel: ChatViewModel,
    private val state: State<List<ChatMessage>>
) {
    
    /**
     * Executes the auto-scroll coroutine logic
     */
    suspend fun run() {
        // The list is read only after a 500 ms wait.
        delay(500)
        
        val lastMessage = state.value.lastOrNull()
        val isAssistantMessageWithHints = lastMessage != null && 
            !lastMessage.isFromUser &&
            (lastMessage.asrClassifys?.isNotEmpty() == true || 
             lastMessage.recommendedQuestions?.isNotEmpty() == true)
        
        // offset is added to the list size; e.g. size 5 with offset -1 targets index 4.
        val targetIndex = state.value.size + offset
        
        // A negative target skips scrolling, but the session-loaded flag is still reset below.
        if (targetIndex >= 0) {
            try {
                listState.scrollToItem(targetIndex, 0)
                // Jump first, then animate; messages with classifications or recommended questions
                // wait longer and get a second pass 400 ms later.
                delay(if (isAssistantMessageWithHints) 500 else 200)
                listState.animateScrollToItem(targetIndex, 0)
                
                if (isAssistantMessageWithHints) {
                    delay(400)
                    listState.animateScrollToItem(targetIndex, 0)
                }
            } catch (e: Exception) {
                // A cancelled effect ends here; it neither scrolls again nor resets the flag.
                if (e is CancellationException) throw e
                // Fall back to the last item when scrolling to the target fails
                try {
                    if (listState.layoutInfo.totalItemsCount > 0) {
                        listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1, 0)
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // Ignore scroll errors
                }
            }
        }
        
        // Reached on every path but cancellation, including failed or skipped scrolls.
        viewModel.sessionLoaded.value = false
    }
}
