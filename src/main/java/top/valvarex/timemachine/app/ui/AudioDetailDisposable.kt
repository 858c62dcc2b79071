/*
 * Builds a DisposableEffect body that does nothing on start and resets the view model's playback
 * when disposed.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// 创建 disposableEffect
internal fun createDisposableEffect(viewModel: AudioDetailViewModel): DisposableEffectScope.() -> DisposableEffectResult = {
        object : DisposableEffectResult {
        override fun dispose() {
            viewModel.resetPlayback()
        }
        }
}
