package top.valvarex.timemachine.app.ui

import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloseButtonContent(
    private val editingState: MutableState<Boolean>,
) {
    @Composable
    fun drawContent() {
        TextButton(
            onClick = { hideDialog(editingState) },
            content = AudioTextComposables.cancelDialogButtonLambda,
        )
    }

    /**
     * Closing clears only the editing flag. The selected detail and the busy flag stay as they
     * are.
     */
    private fun hideDialog(showState: MutableState<Boolean>) = writeEditingValue(showState, false)
}
