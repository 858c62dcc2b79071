/*
 * Builds a coroutine body that clears a message selection after 5000 ms, used as the auto-clear
 * timer.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 创建 clearMessageDelayEffect
internal fun createClearMessageDelayEffect(content: String, selectedContentState: MutableState<String?>): suspend CoroutineScope.() -> kotlin.Unit = {
    delay(5000)
    // 5秒后若仍选中同一内容则清除
    if (selectedContentState.value == content) {
        // Skipped if another message was selected meanwhile.
        selectedContentState.value = null
    }
}
