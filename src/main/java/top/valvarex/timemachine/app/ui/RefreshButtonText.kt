/*
 * Emits the refresh label, callable as a composable through invoke.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RefreshButtonText {
    @Composable
    operator fun invoke() {
        Text("刷新")
    }
}
