package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shares the revoking state the card uses to disable its buttons, so the spinner shows exactly while
 * both buttons are disabled.
 */
internal class DeleteConfirmButtonContent(
    private val revokingState: MutableState<Boolean>
) {
    @Composable
    fun RowScope.renderButton() {
        // The label is swapped for a 16dp spinner rather than hidden, so the button keeps content
        // while the request runs.
        if (revokingState.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp))
        } else {
            Text("确认注销", color = Color(0xFFFF3B30))
        }
    }
}
