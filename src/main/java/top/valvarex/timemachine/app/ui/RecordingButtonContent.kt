package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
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
    val icon = if (isRecording) l0.a0_2.a(Icons.Default) else l0.l_2.a(Icons.Default)
    val tint = Color.h()

    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = androidx.compose.foundation.layout.q_2.p(Modifier, 14.dp),
        tint = tint
    )

    Spacer(modifier = androidx.compose.foundation.layout.q_2.t(Modifier, 4.dp))

    Text(
        text = if (isRecording) "录音中" else "删除",
        color = Color.h(),
        fontSize = 12.sp
    )
}
