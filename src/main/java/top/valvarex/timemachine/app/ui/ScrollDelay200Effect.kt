/*
 * Waits 200 ms, then jumps the deep dialogue list toward its end.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 创建 scrollDelay200Effect
internal fun createScrollDelay200Effect(deepDialoguePagerState: LazyListState): suspend CoroutineScope.() -> kotlin.Unit = {
    delay(200)
    try {
        // The delay sits outside the try, so cancelling during the wait still propagates.
        deepDialoguePagerState.scrollToItem(Int.MAX_VALUE)
    } catch (e: Exception) {
        // 忽略滚动失败
    }
}
