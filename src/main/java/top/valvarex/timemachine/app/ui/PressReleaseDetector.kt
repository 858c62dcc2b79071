/*
 * Connects Compose tap detection to two plain callbacks: invokeOnScope installs a
 * detectTapGestures onPress that delegates to one PressAction, which fires block when a press
 * starts and then reports through onResult how the press ended.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class PressReleaseDetector(val block: () -> Unit, val onResult: (Boolean) -> Unit) {
    class PressAction(val block: () -> Unit, val onResult: (Boolean) -> Unit) {
        suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
            block()
            // 等待正常结束时回调 false，出现异常时回调 true
            try {
                // awaitRelease throws when the press gesture is cancelled instead of released.
                scope.awaitRelease()
                onResult(false)
            } catch (e: Exception) {
                onResult(true)
            }
        }
    }

    suspend fun invokeOnScope(scope: PointerInputScope) {
        val action = PressAction(block, onResult)
        scope.detectTapGestures(onPress = { offset -> action(this, offset) })
    }
}
