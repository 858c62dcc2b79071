/*
 * Draws the default back-arrow icon tinted white, labelled "Back" for accessibility; no size
 * modifier is passed, so Icon's default size applies.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object BackIconLambda {
    @Composable
    fun renderBackIcon() {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }
}
