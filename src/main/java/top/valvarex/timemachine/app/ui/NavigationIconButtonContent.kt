package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.ChatViewComposables

/**
 * Content callable that renders the navigation back button icon.
 */
class NavigationIconButtonContent(
    private val onClick: (() -> Unit)?
) {
    /**
     * Renders the navigation back/close icon button.
     */
    @Composable
    fun render() {
        // With a null onClick the button stays clickable but does nothing.
        IconButton(
            onClick = { onClick?.invoke() },
            content = ChatViewComposables.backButtonPainter()
        )
    }
}
