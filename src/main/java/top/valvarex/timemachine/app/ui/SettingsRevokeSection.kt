/*
 * Renders the revoke-account row; clicking only sets settingsShowRevoke to true, leaving the
 * revoke work to code that reads that flag.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.Delete

internal class SettingsRevokeSection(
    private val settingsShowRevoke: MutableState<Boolean>,
) {
    @Composable
    fun RenderRevokeSection(column: ColumnScope) = with(column) {
            // Nothing here sets the flag back; RevokeAccountCoroutine, given the same state,
            // resets it only on a false result.
            SettingsRowView(
                icon = Icons.Default.Delete,
                iconTint = Color(0xFFFF3B30),
                title = "注销账户",
                subtitle = null,
                showArrow = false,
                onClick = { settingsShowRevoke.value = true },
            )
        }
}
