package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal fun createClassifyItemContent(
    audioDetailState: State<AudioDetailUiState>,
    viewModel: AudioDetailViewModel
    ): @Composable LazyItemScope.() -> Unit = {
        val classify = audioDetailState.value.classify
        if (classify != null) {
            // Each edit builds a new save function and passes the text through unchanged. With
            // classify null, the item renders nothing.
            DialogueDetailRow(
                classify = classify,
                onSummaryChange = { createSaveSummaryFunction(viewModel)(it) },
                onKeywordsChange = { createSaveKeywordsFunction(viewModel)(it) },
                onNoteChange = { createSaveNoteFunction(viewModel)(it) }
            )
        }
    }
