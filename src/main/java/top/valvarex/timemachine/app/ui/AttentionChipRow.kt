/*
 * Renders a filter chip for each tag, marked selected when the tag is in the selected list. A tap
 * builds a new list and passes it to onSelect, so the caller holds the state and must pass the new
 * list back in.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
/** 关注标签选择行：切换标签的选中/移除。 */
private class AttentionChipRow(
    private val tags: List<String>,
    private val selected: List<String>,
    private val onSelect: (List<String>) -> Unit
) {
    @Composable
    fun FlowRowScope.RenderTags() {
        for (t in tags) {
            val isSel = selected.contains(t)
            // The keys cover every captured value, so the click lambda never acts on an old list.
            val onClick = remember(isSel, selected, t, onSelect) {
                { selectTag(isSel, selected, t, onSelect) }
            }

            FilterChip(
                selected = isSel,
                onClick = onClick,
                label = { Text(t) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFFFE6C8))
            )
        }
    }

    // 根据当前是否已选中将标签加入或从列表移除，然后回调更新后的列表。
    private fun selectTag(
        isSel: Boolean,
        selected: List<String>,
        tag: String,
        onSelect: (List<String>) -> Unit
    ) {
        // With selected [A, B], tapping A gives [B], and tapping C appends it to give [A, B, C].
        val new = if (isSel) selected - tag else selected + tag
        onSelect(new)
    }
}
