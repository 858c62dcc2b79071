/*
 * Draws a compact button body: a 14dp graphic-equalizer icon, a 4dp gap, then a 12sp label. The
 * invoke operator lets callers write AudioAnalysisButtonContent() like a plain composable.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AudioAnalysisButtonContent {
    @Composable
    operator fun invoke() {
        // The content description is null, so screen readers skip the icon and rely on the label
        // beside it.
        Icon(
            imageVector = Icons.Default.GraphicEq,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "语音分析",
            fontSize = 12.sp
        )
    }
}
