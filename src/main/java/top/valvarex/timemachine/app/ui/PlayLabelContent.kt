package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import l0.c0_2
import l0.h0_2

/**
 * The icon switches on isPlaying; its tint is a fixed ARGB literal rather than a shared color.
 */
internal class PlayLabelContent(
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isPlaying) c0_2.a(Icons.Default) else h0_2.a(Icons.Default),
            contentDescription = "Play",
            tint = Color(0xFFFEAE4F)
        )
    }
}
