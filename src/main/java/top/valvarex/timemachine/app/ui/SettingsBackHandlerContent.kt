/*
 * Wraps ProfileEditScreen so it can be shown as a sub-screen, forwarding the caller's back
 * callback and the TokenManager.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.util.TokenManager

internal class SettingsBackHandlerContent(
    private val tokenManager: TokenManager,
) {
    @Composable
    fun RenderBackHandler(onBack: () -> Unit) {
        ProfileEditScreen(
            onBack = onBack,
            tokenManager = tokenManager,
        )
    }
}
