/*
 * Draws the send button icon, chosen by an isStreaming flag fixed at construction: a stop icon
 * with a stop description while streaming, otherwise a send icon.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content lambda for rendering send/stop button icon.
 */
class SendStopButtonContent(
    private val isStreaming: Boolean
) {
    /**
     * Renders the send/stop button icon.
     */
    @Composable
    fun render() {
        // The flag is a plain Boolean, not State, so a change shows only when a new instance is
        // built and rendered.
        Icon(
            imageVector = if (isStreaming) Icons.Filled.Stop else Icons.Filled.Send,
            contentDescription = if (isStreaming) "停止" else "发送",
            modifier = Modifier.padding(20.dp)
        )
    }
}
