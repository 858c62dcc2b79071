package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * Constructor-injects state for item rendering.
 */
class AsrClassifyItemContent(
    private val state: State<List<ASRClassify>>
) {
    /**
     * Renders ASR classifications as an item.
     */
    @Composable
    fun LazyItemScope.render() {
        // Reading the state here makes this item recompose when the classification list changes.
        renderSuggestions(readItemsState(state))
    }
}
