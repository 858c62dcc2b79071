/*
 * Tap listener for a pointer-input block that drops the current focus whenever the area is tapped.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DismissCoroutine(
    private val focusManager: FocusManager,
) {
    /**
     * The tap position is passed in but not used; clearing focus does not depend on where the tap
     * landed.
     */
    private fun dismiss(focusManager: FocusManager, offset: Offset) {
        focusManager.clearFocus()
    }

    // Any tap on the area clears the current focus.
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { offset -> dismiss(focusManager, offset) })
    }
}
