/*
 * Updates the displayText of one detail by swapping in a new list, so state observers see the
 * change.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState

internal class TextChangeListener(
    private val state: MutableState<List<UIAudioDetail>>,
    private val index: Int,
) {
    fun onTextChanged(newText: String) {
        // Only the entry at index is copied with the new text. For example, index 1 on [a, b, c]
        // gives [a, b', c]. An index outside the list leaves every entry unchanged.
        state.value = state.value.mapIndexed { i, detail ->
            if (i == index) detail.copy(displayText = newText) else detail
        }
    }
}
