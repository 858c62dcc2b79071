package top.valvarex.timemachine.app.ui

import top.valvarex.timemachine.app.model.ASRClassify

/**
 * Defaults describe an idle screen: not loading, no item, no error, no messages.
 */
data class AudioDetailUiState(
    val isLoading: Boolean = false,
    val item: ASRClassify? = null,
    val detailList: List<Any> = emptyList(),
    val errorMessage: String? = null,
    val chatMessages: List<Any> = emptyList(),
    val isStreaming: Boolean = false
)
