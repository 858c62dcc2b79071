/*
 * Renders a text button that closes a dialog by setting the given boolean state to false. Its
 * label comes from a shared content lambda.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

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

    private fun hideDialog(showState: MutableState<Boolean>) { showState.value = false }
}

/**
 * The RowScope receiver lets this fit a text button's content slot.
 */
@Composable
internal fun RowScope.CloseButtonText() {
    Text("关闭")
}
