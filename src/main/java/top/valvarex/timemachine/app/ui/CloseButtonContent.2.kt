package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this text be passed directly as button content.
 */
@Composable
internal fun RowScope.CloseButtonText() {
    Text("关闭")
}
