/*
 * Waits 50 ms, then jumps the deep dialogue list toward its end, ignoring scroll failures.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 创建 scrollDelay50Effect
internal fun createScrollDelay50Effect(deepDialoguePagerState: LazyListState): suspend CoroutineScope.() -> kotlin.Unit = {
    delay(50)
    try {
        // Int.MAX_VALUE aims past any real index, so no item count is needed.
        deepDialoguePagerState.scrollToItem(Int.MAX_VALUE)
    } catch (e: Exception) {
        // 忽略滚动失败
    }
}
