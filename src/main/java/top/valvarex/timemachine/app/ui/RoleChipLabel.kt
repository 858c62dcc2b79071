/*
 * Wraps a single label string and draws it as plain text for a role chip.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 角色选择 Chip 的显示文字。
 */
internal class RoleChipLabel(private val label: String) {
    @Composable
    fun RenderLabel() {
        Text(text = label)
    }
}
