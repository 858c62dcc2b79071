/*
 * Suspending action that jumps the list so item index sits at the start of the view, with no
 * animation.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollCoroutine(
    private val state: LazyListState,
    private val index: Int,
) {
    suspend operator fun invoke() {
        state.scrollToItem(index, 0)
    }
}
