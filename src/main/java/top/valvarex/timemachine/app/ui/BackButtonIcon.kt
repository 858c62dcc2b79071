/*
 * Draws a white back-arrow icon whose content description gives screen readers a label. The invoke
 * operator makes the object callable as a composable.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object BackButtonIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = Color.White
        )
    }
}
