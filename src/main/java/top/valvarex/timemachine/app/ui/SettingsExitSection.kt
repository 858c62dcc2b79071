/*
 * Renders the logout row; clicking only raises settingsShowLogout, leaving the actual sign-out to
 * the confirmation dialog that reads the same flag.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.ExitToApp

internal class SettingsExitSection(
    private val settingsShowLogout: MutableState<Boolean>,
) {
    @Composable
    fun RenderExitSection(column: ColumnScope) = with(column) {
            // The flag stays true until the dialog's cancel or confirm button sets it back to
            // false.
            SettingsRowView(
                icon = Icons.Default.ExitToApp,
                iconTint = Color(0xFFFF3B30),
                title = "退出登录",
                subtitle = null,
                showArrow = false,
                onClick = { settingsShowLogout.value = true },
            )
        }
}
