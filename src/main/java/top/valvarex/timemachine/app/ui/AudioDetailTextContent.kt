/*
 * Draws the transcribed text of one audio detail as small gray text. The text is padded 8dp
 * horizontally and 4dp vertically.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows displayText, while the row header shows speakerLabel; the two are read separately.
 */
internal class AudioDetailTextContent(
    private val item: UIAudioDetail,
) {
    @Composable
    operator fun invoke() {
        // Nothing is stored here, so the text is whatever item holds when this composable runs.
        Text(
            text = item.displayText,
            modifier = Modifier.padding(8.dp, 4.dp),
            style = TextStyle(color = Color.Gray, fontSize = 12.sp)
        )
    }
}
