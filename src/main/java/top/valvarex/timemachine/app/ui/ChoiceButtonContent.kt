package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.ProfileEditLambdas

/**
 * Icon button that runs the first action when it is set, otherwise the second one.
 */
internal class ChoiceButtonContent(
    private val firstAction: (() -> Unit)?,
    private val secondAction: () -> Unit
) {
    @Composable
    fun renderButton() {
        IconButton(
            onClick = {
                if (firstAction != null) {
                    firstAction()
                } else {
                    secondAction()
                }
            },
            content = ProfileEditLambdas.backIcon
        )
    }
}
