/*
 * Builds a FlowCollector that logs deep dialogue scroll position at error level for each emitted
 * list layout.
 */
package top.valvarex.timemachine.app.ui

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListLayoutInfo

// 创建 deep dialogue 滚动日志记录器
internal fun createDeepDialogueScrollLogger(deepDialoguePagerState: LazyListState): FlowCollector<LazyListLayoutInfo> = FlowCollector { layoutInfo ->
    val firstVisibleItemIndex = deepDialoguePagerState.firstVisibleItemIndex
    val firstVisibleItemScrollOffset = deepDialoguePagerState.firstVisibleItemScrollOffset
    // Null on an empty layout, logged as item offset 0; the two values above are read from the
    // live state.
    val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    Log.e("AudioDetailView", "DeepDialogue滚动偏移 - 第一个可见项索引: ${firstVisibleItemIndex}, 滚动偏移量: ${firstVisibleItemScrollOffset}, 项偏移: ${firstVisibleItem?.offset ?: 0}")
}
