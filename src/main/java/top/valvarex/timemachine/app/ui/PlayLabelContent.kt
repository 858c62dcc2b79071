/*
 * Draws the play control icon with a fixed ARGB tint. A Pause icon is shown while isPlaying is
 * true and a PlayArrow icon otherwise.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow

internal class PlayLabelContent(
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play",
            tint = Color(0xFFFEAE4F)
        )
    }
}
