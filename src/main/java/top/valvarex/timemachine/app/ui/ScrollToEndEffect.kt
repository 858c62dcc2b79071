/*
 * Immediately jumps the deep dialogue list toward its end, swallowing any exception the scroll
 * throws.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// 创建 scrollToEndEffect
internal fun createScrollToEndEffect(deepDialoguePagerState: LazyListState): suspend CoroutineScope.() -> kotlin.Unit = {
    try {
        deepDialoguePagerState.scrollToItem(Int.MAX_VALUE)
    } catch (e: Exception) {
        // 忽略滚动失败
    }
}
