package top.valvarex.timemachine.app.ui

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

// 创建 pagerSwitchEffect
internal fun createPagerSwitchEffect(focusManager: FocusManager, pagerState: androidx.compose.foundation.pager.PagerState, styles: Array<DialogueStyle>, style: DialogueStyle): suspend CoroutineScope.() -> kotlin.Unit = {
    focusManager.clearFocus()
    pagerState.animateScrollToPage(styles.indexOf(style))
}
