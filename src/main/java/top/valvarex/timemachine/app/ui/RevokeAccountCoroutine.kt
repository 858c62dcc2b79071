package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.util.TokenManager
import androidx.compose.runtime.MutableState

/**
 * Carries the state that revokeAccount reports into. The scope passed to invoke is not used.
 */
internal class RevokeAccountCoroutine(
    private val context: Context,
    private val tokenManager: TokenManager,
    private val settingsRevoking: MutableState<Boolean>,
    private val settingsShowRevoke: MutableState<Boolean>,
) {
    /**
     * By the time this returns, settingsRevoking is false, because revokeAccount always calls
     * onResult(false) in its finally block.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Every result is written to settingsRevoking. settingsShowRevoke changes
        // only on false and is never set back to true here.
        revokeAccount(context, tokenManager) { result ->
            settingsRevoking.value = result
            // A false result also closes the revoke dialog
            if (!result) {
                settingsShowRevoke.value = false
            }
        }
    }
}
