/*
 * Tracks a vertical drag and decides when it stops whether it counts as an upward swipe. The drag
 * callback adds each y delta to a shared FloatRef and reports the running total, and the end and
 * cancel callbacks turn that total into the Boolean passed to onStop.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

class SwipeUpCancelDetector(
    val onStop: (Boolean) -> Unit,
    val onOffsetChange: (Float) -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        val offset: Ref.FloatRef = Ref.FloatRef()

        // 调用 detectDragGestures，传递四个回调
        scope.detectDragGestures(
            { startOffset: Offset ->
                // 空的 lambda，无实际操作
            },
            { onStop(offset.element < -100f) },
            { onStop(true) },
        ) { change: Any, offsetChange: Offset ->
            // 累加偏移量并回调
            offset.element += offsetChange.y
            onOffsetChange(offset.element)
        }
    }
}
