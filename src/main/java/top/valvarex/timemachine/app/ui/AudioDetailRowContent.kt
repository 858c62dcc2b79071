/*
 * Draws the header row of one audio detail entry: a small white icon followed by the speaker label
 * in bold. The invoke operator lets an instance be called like a composable function, and it reads
 * only the values fixed at construction.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person

internal class AudioDetailRowContent(
    private val isPlaying: Boolean,
    private val item: UIAudioDetail,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(10.dp, 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is picked from isPlaying: Description while playing, Person otherwise. It
            // is drawn at 12dp in white so it matches the label text size.
            Icon(
                imageVector = if (isPlaying) Icons.Default.Description else Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
            // A 4dp gap keeps the icon from touching the label.
            Spacer(Modifier.width(4.dp))
            // A null speakerLabel renders as an empty string, so the row still shows its icon.
            Text(
                item.speakerLabel ?: "",
                style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            )
        }
    }
}
