/*
 * Builds the calendar dialog's previous/next month icons and close-button content once, as
 * composable lambdas held by this object.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object CustomCalendarDialogSingletons {
    val PreviousMonthIcon = @Composable { PreviousMonthIconContent() }

    val NextMonthIcon = @Composable { NextMonthIconContent() }

    val CloseButtonContent: @Composable RowScope.() -> Unit = { CloseButtonText() }
}
