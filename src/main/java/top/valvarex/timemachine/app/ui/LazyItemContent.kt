package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Lazy item content
 */
fun LazyItemContent(
    items: List<LocalAudioGroup>,
    viewModel: AudioFileListViewModel,
    onDelete: (LocalAudioGroup) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index]
    val isSelected = viewModel.selectedDates.contains(group.dateString)

    LocalAudioGroupSection(
        group = group,
        isSelected = isSelected,
        onItemClick = remember(viewModel, group) { ItemClickAction(viewModel, group) },
        viewModel = viewModel,
        onDelete = onDelete
    )
}
