/*
 * Wraps a tap on the segment at one index as a no-argument function, so it can be passed straight
 * to a click handler.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.util.AudioPlayer

internal class ModeSwitchAction(
    private val index: Int,
    private val viewMode: MutableState<ViewMode>,
    private val player: AudioPlayer,
    private val scope: CoroutineScope,
    private val detailsState: MutableState<List<UIAudioDetail>>,
    private val selectedState: MutableState<UIAudioDetail?>,
    private val busyState: MutableState<Boolean>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() = dispatchMode()

    private fun dispatchMode() {
        // Card mode calls playSingleSegmentAt, and every other view mode calls playListSegment,
        // with the same arguments and index.
        if (viewMode.value == ViewMode.Card) {
            playSingleSegmentAt(player, scope, detailsState, selectedState, busyState, listState, index)
        } else {
            playListSegment(player, scope, detailsState, selectedState, busyState, listState, index)
        }
    }
}
