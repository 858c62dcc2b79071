/*
 * Draws the back button of the top bar, which has two jobs. In edit mode a tap only switches the
 * shared view mode back to Normal; in any other mode it calls onBack.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EditToggleContent(
    private val onBack: () -> Unit,
    private val state: MutableState<ViewMode>,
) {
    // Leaves edit mode first; only outside edit mode does the button navigate back.
    private fun onNavigationClick(onBack: () -> Unit, state: MutableState<ViewMode>) {
        if (state.value == ViewMode.Edit) {
            state.value = ViewMode.Normal
        } else {
            onBack()
        }
    }

    @Composable
    operator fun invoke() {
        // The click lambda is remembered and rebuilt only when onBack changes; state is read from
        // the field each time it runs.
        val onClick = remember(onBack) {
            { onNavigationClick(onBack, state) }
        }
        IconButton(onClick = onClick, content = AudioTextComposables.backIconLambda)
    }
}
