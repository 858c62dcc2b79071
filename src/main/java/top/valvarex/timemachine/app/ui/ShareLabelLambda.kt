/*
 * Draws the app's share drawable at 24 dp with a "Share" content description. Color.Unspecified as
 * tint keeps the drawable's own colours instead of recolouring it.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.compose.DrawableIds

object ShareLabelLambda {
    @Composable
    fun renderShareLabel() {
        Icon(
            painterResource(DrawableIds.icShare),
            contentDescription = "Share",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
