/*
 * Shows the confirm-delete-account card: a centred bold title, a warning line and a right-aligned
 * row holding cancel and confirm buttons. Cancel writes false into dialogState. Confirm launches a
 * coroutine on the supplied scope. That coroutine builds a RevokeAccountCoroutine from the
 * context, the token manager and both states, then invokes it. Both buttons' enabled flag and the
 * confirm button's label read revokingState, so any change to that shared state recomposes the
 * card.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.ui.SettingsViewComposables
import top.valvarex.timemachine.app.util.TokenManager

/**
 * The states are held by reference. Cancel writes dialogState directly, and deletion hands both
 * states on to RevokeAccountCoroutine.
 */
internal class DeleteAccountCardContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val tokenManager: TokenManager,
    private val revokingState: MutableState<Boolean>,
    private val dialogState: MutableState<Boolean>
) {
    /**
     * Declared on ColumnScope, so a caller must invoke it from inside a column-scoped block, for
     * example through run. The receiver itself is not used; the inner Column supplies its own 24dp
     * padding and centring.
     */
    @Composable
    fun ColumnScope.renderCard() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ){
            Text(
                "确认注销",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The gaps are 16dp between title and warning, and 24dp before the button row, which
            // sets the card's vertical rhythm.
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "账户注销后，您将删除所有数据！请慎重考虑！",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Arrangement.End pushes both buttons to the right edge. The 8dp end padding on cancel
            // is the only gap between the two buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ){
                // Both buttons share one enabled condition. While revokingState is
                // true, the dialog cannot be cancelled and a repeat tap on confirm is ignored.
                TextButton(
                    onClick = {
                        dismissDialog(dialogState)
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    enabled = !revokingState.value,
                    content = SettingsViewComposables.cancelDialogButtonLambda
                )
                // The content lambda builds a new DeleteConfirmButtonContent on each
                // recomposition. It holds only revokingState, so nothing is lost between builds.
                TextButton(
                    onClick = {
                        launchDeleteAccount(scope, context, tokenManager, revokingState, dialogState)
                    },
                    enabled = !revokingState.value,
                    content = { DeleteConfirmButtonContent(revokingState).run { renderButton() } }
                )
            }
        }
    }

    /**
     * Writes false into the state passed in, which here is dialogState and never revokingState.
     */
    private fun dismissDialog(state: MutableState<Boolean>) {
        // The state is shared by reference, so this write reaches whoever owns dialogState and
        // triggers their recomposition.
        state.value = false
    }

    private fun launchDeleteAccount(
        scope: CoroutineScope,
        context: Context,
        tokenManager: TokenManager,
        revokingState: MutableState<Boolean>,
        dialogState: MutableState<Boolean>
    ) {
        // launch returns at once, so onClick does not wait for the revoke work. The work's
        // lifetime follows the caller's scope, not this card's recomposition.
        scope.launch {
            // A fresh RevokeAccountCoroutine is built on every tap. It is called through its
            // invoke operator, with the launched coroutine's own CoroutineScope as the argument.
            RevokeAccountCoroutine(context, tokenManager, revokingState, dialogState)(this)
        }
    }
}
