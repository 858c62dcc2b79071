/*
 * Shows the left-arrow icon with a fixed English description, used as the calendar dialog's
 * previous-month icon.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PreviousMonthIconContent() {
    Icon(
        imageVector = Icons.Default.KeyboardArrowLeft,
        contentDescription = "Previous Month"
    )
}
