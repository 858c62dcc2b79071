/*
 * Emits the plain cancel label, callable as a composable through invoke.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelButtonText {
    @Composable
    operator fun invoke() {
        Text("取消")
    }
}
