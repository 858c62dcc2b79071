package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Button content with an icon and a label that depend on the recording state.
 */
internal fun RecordingButtonContent(
    isRecording: Boolean
): @Composable RowScope.() -> Unit = {
    val icon = if (isRecording) Icons.Default.Mic else Icons.Default.Delete

    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color.White
    )

    Spacer(modifier = Modifier.width(4.dp))

    Text(
        text = if (isRecording) "录音中" else "删除",
        color = Color.White,
        fontSize = 12.sp
    )
}
