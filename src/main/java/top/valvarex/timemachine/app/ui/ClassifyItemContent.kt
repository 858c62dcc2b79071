/*
 * Builds a list item showing SummaryContentView for the current classification, sending summary,
 * keyword and note edits to the view model.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal fun createClassifyItemContent(
    audioDetailState: State<AudioDetailUiState>,
    viewModel: AudioDetailViewModel
    ): @Composable LazyItemScope.() -> Unit = {
        val classify = audioDetailState.value.item
        if (classify != null) {
            // Renders nothing while item is null; reading the State here recomposes the item when
            // it changes.
            SummaryContentView(
                item = classify,
                onSaveSummary = { createSaveSummaryFunction(viewModel)(it) },
                onSaveKeywords = { createSaveKeywordsFunction(viewModel)(it) },
                onSaveNote = { createSaveNoteFunction(viewModel)(it) }
            )
        }
    }
