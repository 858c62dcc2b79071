/*
 * Shows the given title as white text.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class TitleTextContent(
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        Text(title, color = Color.White)
    }
}
