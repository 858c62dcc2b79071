/*
 * Keeps the UI state for a list of recognized speech segments: which segment is highlighted,
 * current, selected or playing. Compose snapshot state backs these values, so composables that
 * read them recompose on change. Playback goes through AudioPlayer, and highlight scrolls the
 * shared LazyListState. updateSpeaker changes one segment's speaker, hands the new list to the
 * host, rewrites asrClassify.detail and syncs it in the background, reporting the outcome with a
 * toast. onContainerHeightChanged should run before highlight, because the scroll offset is
 * derived from the stored height.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.FamilyMemberManager
import androidx.compose.foundation.lazy.LazyListState

class AsrDetailState(
    var asrClassify: ASRClassify,
    audioDetails: List<ASRResult>,
    private val onAudioDetailsChange: (List<ASRResult>) -> Unit,
    val editable: Boolean,
    val onEditModeChange: (Boolean) -> Unit,
    val context: Context,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val listIndex: Int,
    val audioPlayer: AudioPlayer,
    private val familyMemberManager: FamilyMemberManager
) {
        // Held as state, so the dialogue list redraws when the host hands in a changed list.
        var audioDetails: List<ASRResult> by mutableStateOf(audioDetails)

        /**
         * Each private state holder backs the public property below it, so reads go through
         * snapshot state and trigger recomposition.
         */
        private val pendingIndexState: MutableState<Int?> = mutableStateOf(null)
        var pendingIndex: Int?
            get() = pendingIndexState.value
            set(value) {
                pendingIndexState.value = value
            }

        private val currentIndexState: MutableState<Int?> = mutableStateOf(null)
        var currentIndex: Int?
            get() = currentIndexState.value
            set(value) {
                currentIndexState.value = value
            }

        private val playStartMsState: MutableState<Int?> = mutableStateOf(null)
        var playStartMs: Int?
            get() = playStartMsState.value
            set(value) {
                playStartMsState.value = value
            }

        /**
         * Starts at 0, so the first highlight(0) returns early and does not scroll.
         */
        private val highlightedIndexState: MutableIntState = mutableIntStateOf(0)
        var highlightedIndex: Int
            get() = highlightedIndexState.intValue
            set(value) {
                highlightedIndexState.intValue = value
            }

        val scrollState: SnapshotStateList<Any?> = mutableStateListOf()

        private val isPlayingState: MutableState<Boolean> = mutableStateOf(false)
        var isPlaying: Boolean
            get() = isPlayingState.value
            set(value) {
                isPlayingState.value = value
            }

        private val selectedResultState: MutableState<ASRResult?> = mutableStateOf(null)
        var selectedResult: ASRResult?
            get() = selectedResultState.value
            set(value) {
                selectedResultState.value = value
            }

        /**
         * Re-exposes the member manager's flow so the UI can collect it from this state object.
         */
        val familyMembers = familyMemberManager.membersFlow
        private val playbackState = audioPlayer.playingFlow
        private val playbackPosition = audioPlayer.positionFlow
        private val playbackDuration = audioPlayer.durationFlow
        private val playingSegment = audioPlayer.currentItemIdFlow

        /**
         * Stays 0 until onContainerHeightChanged is called; at 0 highlight scrolls with no offset,
         * putting the item at the top.
         */
        private var containerHeight = 0

        fun onContainerHeightChanged(height: Int) {
            containerHeight = height
        }

        /**
         * Moves the highlight to segment i and scrolls it to a third of the list's height.
         */
        fun highlight(i: Int) {
            if (i == highlightedIndex) return
            highlightedIndex = i
            // listIndex shifts segment i past the list items placed before the segments; for
            // example, with a height of 900 the offset is -300, which places the item 300px below
            // the top of the viewport.
            scope.launch { listState.animateScrollToItem(listIndex + i, -containerHeight / 3) }
        }

        private fun formatResultLine(result: ASRResult): String = "${result.stMs}::${result.etMs}::${result.speaker}::${result.text}"

        fun playAt(i: Int) {
            // Tapping the segment that is already current pauses or resumes it instead of
            // restarting it.
            if (currentIndex == i) {
                audioPlayer.togglePlayback()
                return
            }

            // skip segments that have no end time
            var index = i
            // The scan only moves forward: with etMs values [0, 0, 1500], playAt(0) plays index 2;
            // if every segment from i onward has etMs 0, a toast is shown instead.
            while (index < audioDetails.size && audioDetails[index].etMs == 0) {
                index++
            }

            if (index < audioDetails.size) {
                playSegment(index)
                return
            }

            Toast.makeText(context, "没有有效的片段可以播放", Toast.LENGTH_SHORT).show()
        }

        fun playSegment(i: Int) {
            // Out-of-range or empty input returns silently and leaves all state unchanged.
            if (audioDetails.isNullOrEmpty() || i < 0 || i >= audioDetails.size) return
            // The start time and current index are recorded before playback starts; the player
            // receives the whole list plus the start index.
            playStartMs = audioDetails[i].stMs
            currentIndex = i
            audioPlayer.playAsrRange(audioDetails, i)
        }

        fun updateSpeaker(target: ASRResult, newSpeaker: String) {
            // Matched by value (parsed segments carry no id of their own), and the first hit wins;
            // an unknown segment makes this a no-op with no sync.
            val idx = audioDetails.indexOfFirst { it == target }
            if (idx == -1) return

            val updated = audioDetails.toMutableList()
            // copy keeps the times and text and changes only the speaker.
            updated[idx] = target.copy(speaker = newSpeaker)

            // This does not set audioDetails here; the list changes only when the host assigns it
            // back.
            onAudioDetailsChange(updated)
            // One line per segment in the form stMs::etMs::speaker::text, for example
            // 0::1500::A::hello.
            val detailInfoText = updated.joinToString("\n") { formatResultLine(it) }
            // asrClassify is changed in place before the sync, so it keeps the new text even if
            // the sync fails.
            asrClassify.detail = detailInfoText
            scope.launch {
                try {
                    val resp = syncDetailSuspend(asrClassify, context)
                    if (resp.isSuccess)
                    {
                        Toast.makeText(context, "角色更新成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "角色更新失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "角色更新失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
}
