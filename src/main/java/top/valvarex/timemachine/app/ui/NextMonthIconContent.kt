/*
 * Shows the right-arrow icon with a fixed English description, used as the calendar dialog's
 * next-month icon.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun NextMonthIconContent() {
    Icon(
        imageVector = Icons.Default.KeyboardArrowRight,
        contentDescription = "Next Month"
    )
}
