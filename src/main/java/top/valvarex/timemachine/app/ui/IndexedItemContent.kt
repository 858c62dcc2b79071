/*
 * Builds the per-index content of a lazy list, drawing each ASR result as a dialogue row.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import top.valvarex.timemachine.app.model.ASRResult

/**
 * A row shows as playing only if it is at selectedIndex while expanded and state.value are both
 * true; each row's click action is remembered per callback and index.
 */
internal fun IndexedItemContent(
    results: List<ASRResult>,
    expanded: Boolean,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
    state: State<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = results[index]
    val isSelected = expanded && selectedIndex == index && state.value
    RecordCardDialogueRow(
        detail = item,
        isPlaying = isSelected,
        onBubbleTap = remember(onItemClick, index) { IndexClickAction(onItemClick, index) }
    )
}
