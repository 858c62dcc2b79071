/*
 * Renders the profile row; its click hands the caller a composable that shows the profile editor
 * through SettingsBackHandlerContent, with the caller supplying the back callback.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.Person
import top.valvarex.timemachine.app.util.TokenManager

internal class SettingsProfileSection(
    private val onOpenProfile: (@Composable (() -> Unit) -> Unit) -> Unit,
    private val tokenManager: TokenManager,
) {
    @Composable
    fun RenderProfileSection(column: ColumnScope) = with(column) {
            // A new SettingsBackHandlerContent is built each time that content runs, capturing the
            // same TokenManager passed to this section.
            SettingsRowView(
                icon = Icons.Default.Person,
                iconTint = Color(0xFF007AFF),
                title = "个人资料",
                subtitle = "修改头像、用户名等信息",
                onClick = {
                    // Opens the profile editor as a sub-screen that receives its own back callback
                    onOpenProfile { onBack -> SettingsBackHandlerContent(tokenManager).RenderBackHandler(onBack) }
                },
            )
        }
}
