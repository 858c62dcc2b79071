/*
 * Click handler that marks item as the selected detail and turns the editing flag on; each click
 * repeats both writes.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmClickAction(
    private val item: UIAudioDetail,
    private val state: MutableState<UIAudioDetail?>,
    private val editing: MutableState<Boolean>,
) {
    fun onClick() {
        state.value = item
        editing.value = true
    }
}
