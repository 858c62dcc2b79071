/*
 * Builds the pager's page content: the page index picks a DialogueStyle from styles, and each
 * style gets its own LazyColumn and caller-owned list state for the summary, the ASR dialogue or
 * the deep dialogue chat. The deep dialogue page also handles message selection, keeping at most
 * one pending auto-clear job in clearSelectionJob.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * page must be a valid index into styles, otherwise styles[page] throws.
 */
internal fun createDetailPagerContent(
    styles: Array<DialogueStyle>,
    summaryPagerState: LazyListState,
    audioDetailState: State<AudioDetailUiState>,
    viewModel: AudioDetailViewModel,
    asrDetailState: AsrDetailState?,
    dialoguePagerState: LazyListState,
    playerState: State<PlayerUiState>,
    deepDialoguePagerState: LazyListState,
    scope: CoroutineScope,
    selectedContent: String?,
    selectedContentState: MutableState<String?>,
    clearSelectionJob: MutableState<Job?>
): @Composable PagerScope.(Int) -> Unit = { page ->
    when (styles[page]) {
        DialogueStyle.Summary -> {
            // 总结页面内容
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = summaryPagerState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item(content = createClassifyItemContent(audioDetailState, viewModel))
            }
        }
        // onSizeChanged reports the list height in pixels to asrDetailState on each size change;
        // with no asrDetailState this is skipped.
        DialogueStyle.Dialogue -> {
            // 对话页面内容
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { asrDetailState?.onContainerHeightChanged(it.height) },
                state = dialoguePagerState,
                contentPadding = PaddingValues(bottom = 50.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Without an ASR state the dialogue page stays empty.
                if (asrDetailState != null) {
                    dialogueItems(asrDetailState, playerState.value.isPlaying)
                }
            }
        }
        DialogueStyle.DeepDialogue -> {
            // 深度对话页面内容
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = deepDialoguePagerState,
                contentPadding = PaddingValues(bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Passes the chat messages, a send callback, the selection toggle, a classify
                // callback that ignores its argument, and the selectedContent value captured when
                // this lambda was built.
                deepDialogueItems(
                    audioDetailState.value.chatMessages,
                    createSendMessageFunction(viewModel),
                    { content ->
                        // 再次点击同一内容取消选中，否则选中并在延时后自动清除
                        if (selectedContentState.value == content) {
                            selectedContentState.value = null
                            // Cancelling here means a later reselection of the same content is not
                            // cleared early by this timer.
                            clearSelectionJob.value?.cancel()
                            clearSelectionJob.value = null
                        } else {
                            selectedContentState.value = content
                            // Select A at 0 s, B at 1 s, A at 2 s: cancelling here at 1 s stops
                            // A's first timer, so A clears at 7 s, not 5 s.
                            clearSelectionJob.value?.cancel()
                            clearSelectionJob.value = scope.launch(block = createClearMessageDelayEffect(content, selectedContentState))
                        }
                    },
                    { classify -> },
                    selectedContent
                )
            }
        }
    }
}
