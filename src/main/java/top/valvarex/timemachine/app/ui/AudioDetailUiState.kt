/*
 * Immutable state for an audio detail screen: loading and error flags, the selected classification
 * with its result rows, and chat messages with a streaming flag.
 */
package top.valvarex.timemachine.app.ui

import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.ChatMessage

data class AudioDetailUiState(
    val isLoading: Boolean = false,
    val item: ASRClassify? = null,
    val detailList: List<ASRResult> = emptyList(),
    val errorMessage: String? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val isStreaming: Boolean = false
)
