/*
 * Renders the body of the logout confirmation dialog: a centered title, a question and a
 * right-aligned cancel and confirm pair. Both buttons clear the shared settingsShowLogout flag,
 * which the exit row sets to true to open the dialog; only the confirm button then calls signOut
 * with the stored Context and TokenManager.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.TextButton
import top.valvarex.timemachine.app.util.TokenManager

internal class SettingsLogoutDialogContent(
    private val context: Context,
    private val tokenManager: TokenManager,
    private val settingsShowLogout: MutableState<Boolean>,
) {
    @Composable
    fun RenderLogoutDialog(column: ColumnScope) = with(column) {
            // Content is padded by 24dp and centered horizontally; each Text also fills the width
            // so its TextAlign.Center takes effect.
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "确认退出",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "确定要退出登录吗？",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                // The larger 24dp gap separates the text block from the buttons, against 16dp
                // between title and message.
                Spacer(modifier = Modifier.height(24.dp))
                // Arrangement.End pushes both buttons to the right, with 8dp end padding on the
                // cancel button spacing them apart.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton({ settingsShowLogout.value = false }, Modifier.padding(end = 8.dp)) {
                        Text("取消")
                    }
                    // The flag is cleared before signOut runs, so the dialog is asked to close
                    // first, whatever signOut then does.
                    TextButton({ settingsShowLogout.value = false; signOut(context, tokenManager) }) {
                        Text("退出")
                    }
                }
            }
        }
}
