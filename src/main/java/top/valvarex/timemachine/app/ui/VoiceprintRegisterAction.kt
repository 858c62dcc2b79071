/*
 * Confirms a voiceprint registration for the selected audio detail. A coroutine shows toasts and
 * copies the detail's original with the chosen member as speaker.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.ToastManager

internal class VoiceprintRegisterAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val member: FamilyMember,
    private val selectedState: MutableState<UIAudioDetail?>,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onConfirm()

    private fun onConfirm() {
        // launch returns at once, so the editing state is cleared below before the toasts appear.
        // The selected detail is read inside the coroutine and must be non-null at that point.
        scope.launch {
            ToastManager.showInfo(context, "正在录入声音名片...")
            val detailValue = selectedState.value!!
            detailValue.original.copy(
                speaker = if (!member.nickname.isNullOrEmpty()) {
                    "${member.role}_${member.nickname}"
                } else {
                    member.role
                }
            )
            ToastManager.showInfo(context, "声纹注册功能待完善")
        }
        editingState.value = false
    }
}
