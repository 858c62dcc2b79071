/*
 * Renders a text button that hides a dialog by setting the given busy state to false. Its label
 * comes from a shared cancel content lambda.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissButtonContent(
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    fun drawContent() {
        TextButton(
            onClick = { hideDialog(busyState) },
            content = AudioTextComposables.cancelButtonLambda,
        )
    }

    private fun hideDialog(showState: MutableState<Boolean>) { showState.value = false }
}
