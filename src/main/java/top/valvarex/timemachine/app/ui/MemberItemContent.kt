package top.valvarex.timemachine.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ImageUploader
import top.valvarex.timemachine.app.util.ToastManager

class MemberItemContent(
    private val members: List<FamilyMember>,
    private val context: Context,
    private val audioRecordManager: AudioRecordManager,
    private val familyMemberManager: FamilyMemberManager,
    private val permissionLauncher: ActivityResultLauncher<String>,
    private val scope: CoroutineScope,
    private val timerRunningState: MutableState<Boolean>,
    private val selectedMemberState: MutableState<FamilyMember?>,
    private val nicknameState: MutableState<String?>,
    private val overlayState: MutableState<Boolean>,
    private val expandedState: MutableState<Boolean>,
    private val recordSecondsState: MutableState<Double>,
    private val selectedRoleSetState: MutableState<Set<Int>>
) {
    @Composable
    fun renderItem(item: LazyItemScope, index: Int) {
        val member = members[index]
        // Compared by id, and only while the timer-running flag is true.
        val isSelected = isTimerRunningState(timerRunningState) &&
            getSelectedMember(selectedMemberState)?.id == member.id
        MemberCard(
            member = member,
            isRecording = isSelected,
            onRecordStart = { startRecording(member) },
            onRecordStop = { cancelled -> finishRecording(cancelled) },
            onDragOffsetChange = { offset ->
                setExpanded(expandedState, offset < -100f)
            }
        )
    }

    private fun startRecording(member: FamilyMember) {
        val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!ok) {
            // Returns after requesting permission, so recording needs another press once it is
            // granted.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        if (audioRecordManager.getRecordingStateFlow().value) return
        setSelectedMember(selectedMemberState, member)
        // nicknameState holds the voice-print slot key that is matched against voice_print_1..3
        // after upload.
        setNicknameValue(nicknameState, familyMemberManager.getOldestVoicePrintKey(member))
        setSkipPromptValue(timerRunningState, true)
        setOverlayVisible(overlayState, true)
        setExpanded(expandedState, false)
        setRecordSeconds(recordSecondsState, 0.0)
        try {
            audioRecordManager.startVoicePrintRecording()
        } catch (e: Exception) {
            // Rolls back only the overlay and timer flag; the selected member and slot key stay
            // set.
            setSkipPromptValue(timerRunningState, false)
            setOverlayVisible(overlayState, false)
            ToastManager.showError(context, "录音启动失败")
        }
    }

    private fun finishRecording(cancelled: Boolean) {
        // Nothing is stopped unless the timer flag is set, but the card still collapses below.
        if (isTimerRunningState(timerRunningState)) {
            val file = audioRecordManager.stopRecording()
            setSkipPromptValue(timerRunningState, false)
            setOverlayVisible(overlayState, false)
            // A recording under 1.0 seconds that was not cancelled is dropped with a warning.
            if (getRecordSecondsValue(recordSecondsState) < 1.0 && !cancelled) {
                ToastManager.showWarning(context, "时长过短")
            } else if (!cancelled && file != null) {
                val memberId = getSelectedMember(selectedMemberState)?.id ?: return
                val voiceKey = getNicknameValue(nicknameState) ?: return
                val selectedMember = getSelectedMember(selectedMemberState) ?: return
                // The member id stays in this set while its upload runs; the finally block always
                // removes it.
                setSelectedRoleSet(selectedRoleSetState, getSelectedRoleSet(selectedRoleSetState) + memberId)
                scope.launch {
                    try {
                        val familyId = familyMemberManager.getCurrentFamilyId()
                        val fileName = "voice_${System.currentTimeMillis()}.m4a"
                        val key = "voice-prints/$familyId/$fileName"
                        // A missing file ends the upload silently, with no toast.
                        if (file.exists()) {
                            ImageUploader.upload(context, file, key).onSuccess { url ->
                                val localList = familyMemberManager.membersFlow.value.toMutableList()
                                // If the member is gone, or the key matches no slot, nothing
                                // changes but success is still shown.
                                val index = localList.indexOfFirst { it.id == selectedMember.id }
                                if (index >= 0) {
                                    val member = localList[index]
                                    val updated = when (voiceKey) {
                                        "voice_print_1" -> member.copy(voicePrint1 = url)
                                        "voice_print_2" -> member.copy(voicePrint2 = url)
                                        "voice_print_3" -> member.copy(voicePrint3 = url)
                                        else -> member
                                    }
                                    localList[index] = updated
                                    familyMemberManager.saveMembersLocally(localList)
                                }
                                ToastManager.showSuccess(context, "录制成功")
                            }.onFailure {
                                ToastManager.showAlert(context, "上传失败")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastManager.showFailure(context, "处理失败")
                    } finally {
                        setSelectedRoleSet(selectedRoleSetState, getSelectedRoleSet(selectedRoleSetState) - memberId)
                    }
                }
            } else if (cancelled) {
                ToastManager.showInfo(context, "已取消")
            }
        }
        setExpanded(expandedState, false)
    }
}

private fun isTimerRunningState(state: MutableState<Boolean>): Boolean = state.value
private fun setSkipPromptValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSelectedMember(state: MutableState<FamilyMember?>): FamilyMember? = state.value
private fun setSelectedMember(state: MutableState<FamilyMember?>, value: FamilyMember?) { state.value = value }
private fun getNicknameValue(state: MutableState<String?>): String? = state.value
private fun setNicknameValue(state: MutableState<String?>, value: String?) { state.value = value }
private fun setOverlayVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getRecordSecondsValue(state: MutableState<Double>): Double = state.value
private fun setRecordSeconds(state: MutableState<Double>, value: Double) { state.value = value }
private fun getSelectedRoleSet(state: MutableState<Set<Int>>): Set<Int> = state.value
private fun setSelectedRoleSet(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }
