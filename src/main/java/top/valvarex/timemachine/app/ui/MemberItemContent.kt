/*
 * Drives press-and-hold voice-print recording for each member card in a lazy list. renderItem
 * draws a MemberCard whose callbacks call startRecording and finishRecording. All progress lives
 * in the MutableState objects passed in and shared with the caller's UI: the recording flag,
 * overlay, selected member, slot key, elapsed seconds, cancel area and the ids with an upload in
 * progress. startRecording must come first, because it sets the member and slot key that
 * finishRecording reads. finishRecording stops the recorder, then either warns, reports the
 * cancel, or uploads the file and writes the returned URL into the member's slot in the locally
 * saved list.
 */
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
    private val isRecordingState: MutableState<Boolean>,
    private val selectedMemberState: MutableState<FamilyMember?>,
    private val voiceKeyState: MutableState<String?>,
    private val overlayState: MutableState<Boolean>,
    private val inCancelAreaState: MutableState<Boolean>,
    private val recordSecondsState: MutableState<Double>,
    private val recordedMemberIdsState: MutableState<Set<Int>>
) {
    @Composable
    fun renderItem(item: LazyItemScope, index: Int) {
        // index must be a valid position in members, or this throws.
        val member = members[index]
        // Compared by id, and only while the recording flag is true.
        val isSelected = isRecordingState.value &&
            selectedMemberState.value?.id == member.id
        // A drag offset of -150 puts the finger in the cancel area, while -50 or any positive
        // offset does not; the flag is recomputed on every offset change.
        MemberCard(
            member = member,
            isRecording = isSelected,
            onRecordStart = { startRecording(member) },
            onRecordStop = { cancelled -> finishRecording(cancelled) },
            onDragOffsetChange = { offset ->
                inCancelAreaState.value = offset < -100f
            }
        )
    }

    private fun startRecording(member: FamilyMember) {
        // Without the microphone permission this only launches the request and returns, so
        // recording does not start from this press.
        val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!ok) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // A press while the recorder's flow already reports recording changes no state.
        if (audioRecordManager.getRecordingStateFlow().value) return
        selectedMemberState.value = member
        // voiceKeyState holds the voice-print slot key that is matched against voice_print_1..3
        // after upload.
        voiceKeyState.value = familyMemberManager.getOldestVoicePrintKey(member)
        isRecordingState.value = true
        overlayState.value = true
        inCancelAreaState.value = false
        // Resetting to zero here means the under-one-second check in finishRecording measures this
        // take rather than the previous one.
        recordSecondsState.value = 0.0
        try {
            audioRecordManager.startVoicePrintRecording()
        } catch (e: Exception) {
            // Rolls back only the overlay and recording flag; the selected member and slot key stay
            // set.
            isRecordingState.value = false
            overlayState.value = false
            ToastManager.showError(context, "录音启动失败")
        }
    }

    private fun finishRecording(cancelled: Boolean) {
        // Nothing is stopped unless the recording flag is set, but the cancel-area flag is still
        // cleared below.
        if (isRecordingState.value) {
            // A null file skips the upload branch, though the too-short and cancelled messages can
            // still show.
            val file = audioRecordManager.stopRecording()
            isRecordingState.value = false
            overlayState.value = false
            // The length check runs before the cancel check, so a 0.6 s take that is not cancelled
            // gets the warning and no upload, while a 0.6 s cancelled take reaches the cancel
            // branch.
            if (recordSecondsState.value < 1.0 && !cancelled) {
                ToastManager.showWarning(context, "时长过短")
            } else if (!cancelled && file != null) {
                // Any of these early returns leaves finishRecording entirely, so the cancel-area
                // flag is not cleared at the end.
                val memberId = selectedMemberState.value?.id ?: return
                val voiceKey = voiceKeyState.value ?: return
                val selectedMember = selectedMemberState.value ?: return
                // The id is added before the coroutine starts and removed in its finally block, so
                // it is present only while this upload job runs, even if the file is missing or an
                // error occurs.
                recordedMemberIdsState.value = recordedMemberIdsState.value + memberId
                scope.launch {
                    try {
                        val familyId = familyMemberManager.getCurrentFamilyId()
                        val fileName = "voice_${System.currentTimeMillis()}.m4a"
                        // For family 7 this gives a key like "voice-prints/7/voice_<millis>.m4a".
                        val key = "voice-prints/$familyId/$fileName"
                        // If the file no longer exists, nothing is uploaded and no message is
                        // shown.
                        if (file.exists()) {
                            ImageUploader.upload(context, file, key).onSuccess { url ->
                                val localList = familyMemberManager.membersFlow.value.toMutableList()
                                // The member is looked up by id in the manager's current list. If
                                // it is absent, nothing is saved, but the success message still
                                // shows.
                                val index = localList.indexOfFirst { it.id == selectedMember.id }
                                if (index >= 0) {
                                    val member = localList[index]
                                    // An unrecognised slot key keeps the member unchanged, yet the
                                    // list is still saved and success is reported.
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
                        // This catches exceptions thrown while getting the family id or calling
                        // upload; failures that upload returns as a failed result go to onFailure
                        // instead.
                        e.printStackTrace()
                        ToastManager.showFailure(context, "处理失败")
                    } finally {
                        recordedMemberIdsState.value = recordedMemberIdsState.value - memberId
                    }
                }
            } else if (cancelled) {
                ToastManager.showInfo(context, "已取消")
            }
        }
        // This runs after every call that does not take one of the early returns above, even when
        // no recording was active.
        inCancelAreaState.value = false
    }
}
