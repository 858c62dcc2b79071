/*
 * Wraps an IconButton whose click runs the optional backAction in place of onBack, so a caller can
 * override the default back handling.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.ProfileEditLambdas

/**
 * Icon button that runs backAction when it is set, otherwise onBack.
 */
internal class ChoiceButtonContent(
    private val backAction: (() -> Unit)?,
    private val onBack: () -> Unit
) {
    @Composable
    fun renderButton() {
        IconButton(
            onClick = {
                if (backAction != null) {
                    // Each click runs exactly one of the two callbacks.
                    backAction()
                } else {
                    onBack()
                }
            },
            content = ProfileEditLambdas.backIcon
        )
    }
}
