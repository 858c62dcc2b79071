package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

// 创建 clearFocusOnTapEffect
internal fun createClearFocusOnTapEffect(focusManager: FocusManager): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
