/*
 * Reports the start of a press and waits for it to end. It then passes false to onPressedChange on
 * release, or true if the wait throws.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// 按下时先回调开始，再等待松开；正常松开回调 false，等待中出现异常时回调 true。
private suspend fun PressGestureScope.awaitRelease(
    onPressStart: () -> Unit,
    onPressedChange: (Boolean) -> Unit,
    offset: Offset
) {
    onPressStart()
    try {
        awaitRelease()
        onPressedChange(false)
    } catch (e: Exception) {
        onPressedChange(true)
    }
}
