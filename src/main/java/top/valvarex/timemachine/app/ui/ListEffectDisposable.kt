/*
 * Cleanup for a disposable effect: on dispose it cancels streaming through the view model if it is
 * still on, then always persists the session.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import app.chat.ChatViewModel

class ListEffectDisposable(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val streamingState: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (streamingState.value) {
            viewModel.cancelStreaming(context)
        }
        viewModel.persistSession(context)
    }
}
