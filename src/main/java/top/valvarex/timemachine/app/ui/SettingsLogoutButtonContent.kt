/*
 * Draws a back-arrow icon button that runs an optional custom click handler or the plain back
 * callback.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsLogoutButtonContent(
    private val logoutClick: (() -> Unit)?,
    private val onBack: () -> Unit,
) {
    /**
     * Because invoke returns Unit, never null, the elvis branch runs onBack only when logoutClick
     * itself is null, never after a custom handler.
     */
    @Composable
    fun RenderLogoutButton() {
        // Prefer the custom click handler, fall back to plain back navigation
        IconButton(
            onClick = { logoutClick?.invoke() ?: onBack() },
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
