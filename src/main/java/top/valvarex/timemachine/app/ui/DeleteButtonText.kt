/*
 * Emits the delete label tinted red. Invoke makes the object callable as a composable.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object DeleteButtonText {
    @Composable
    operator fun invoke() {
        Text("删除", color = Color.Red)
    }
}
