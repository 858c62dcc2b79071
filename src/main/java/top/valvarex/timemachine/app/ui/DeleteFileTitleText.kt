/*
 * Emits the delete-file dialog title, callable as a composable through invoke.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteFileTitleText {
    @Composable
    operator fun invoke() {
        Text("删除文件")
    }
}
