package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.util.TokenManager
import androidx.compose.runtime.MutableState

internal class SettingsPermissionCoroutine(
    private val context: Context,
    private val tokenManager: TokenManager,
    private val settingsHasNotification: MutableState<Boolean>,
    private val settingsNotificationEnabled: MutableState<Boolean>,
) {
    suspend operator fun invoke(coroutine: CoroutineScope) {
        // Every result is written to settingsHasNotification. settingsNotificationEnabled changes
        // only on false and is never set back to true here.
        revokeAccount(context, tokenManager) { result ->
            settingsHasNotification.value = result
            // A false result also closes the revoke dialog
            if (!result) {
                settingsNotificationEnabled.value = false
            }
        }
    }
}
