/*
 * Draws a label-then-icon button body: 14sp primary-colored text, a 4dp gap, then a 16dp document
 * icon in the same color.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ViewTextButtonContent {
    @Composable
    operator fun invoke() {
        // The theme color is read once, so the text and the icon tint always match whatever
        // MaterialTheme applies at the call site.
        val textColor = MaterialTheme.colorScheme.primary
        Text(
            text = "查看文本",
            color = textColor,
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.width(4.dp))
        // A null content description leaves the visible label as the only text that is spoken.
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = textColor
        )
    }
}
