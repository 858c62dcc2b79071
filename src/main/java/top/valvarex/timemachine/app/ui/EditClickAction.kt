/*
 * Click handler that stores item as the selected detail and sets editing to true, in that order.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState

internal class EditClickAction(
    private val item: UIAudioDetail,
    private val state: MutableState<UIAudioDetail?>,
    private val editing: MutableState<Boolean>,
) {
    fun onClick() {
        state.value = item
        editing.value = true
    }
}
