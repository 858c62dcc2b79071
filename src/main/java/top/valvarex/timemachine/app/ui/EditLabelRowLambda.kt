/*
 * Draws a horizontal label row of a small edit icon followed by short medium-weight text, both in
 * one dark grey.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object EditLabelRowLambda {
    @Composable
    fun renderEditLabelRow() {
        // The row has 20 dp side padding and 12 dp top and bottom padding, and 4 dp between icon
        // and text. Both are centred vertically, so the 14 dp icon sits level with the 16 sp text.
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no content description the icon is treated as decorative, leaving the text as
            // the row's only label.
            Icon(
                Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color(0xFF212121)
            )
            // Shares the 0xFF212121 colour with the icon, so change both together. ImageLabelRowLambda
            // uses the same layout values.
            Text(
                text = "\u7F16\u8F91",
                color = Color(0xFF212121),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
