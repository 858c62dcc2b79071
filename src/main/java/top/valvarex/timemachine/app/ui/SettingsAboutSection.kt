/*
 * Builds the settings row that, on click, hands the caller a composable showing AboutView with the
 * caller's back callback.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.Info

internal class SettingsAboutSection(
    private val onOpenAbout: (@Composable (() -> Unit) -> Unit) -> Unit,
) {
    @Composable
    fun RenderAboutSection(column: ColumnScope) = with(column) {
            // The caller hosts that content and supplies onBack, so it decides where AboutView
            // appears and what going back does.
            SettingsRowView(
                icon = Icons.Default.Info,
                iconTint = Color(0xFF9C27B0),
                title = "关于",
                subtitle = "版本信息、隐私政策、用户协议",
                onClick = { onOpenAbout { onBack -> AboutView(onBack = onBack) } },
            )
        }
}
