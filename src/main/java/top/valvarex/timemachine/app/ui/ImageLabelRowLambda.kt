package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ImageLabelRowLambda {
    @Composable
    fun renderImageLabelRow() {
        // Uses the same padding, spacing and alignment as EditLabelRowLambda. Keep the two in step so
        // both rows line up.
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription makes the icon decorative, so only the text that follows
            // is announced.
            Icon(
                Icons.Filled.Image,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color(0xFF212121)
            )
            // Uses the same 0xFF212121 colour as the icon, with 16 sp medium weight to match
            // EditLabelRowLambda.
            Text(
                text = "\u56FE\u7247",
                color = Color(0xFF212121),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
