/*
 * Builds the segment control row, feeding it playback and loading flags, the selected index and
 * segment count, and wiring play, previous and next to the view model.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * collectAsState subscribes to selectedIndexFlow while composed; totalSegments is detailList.size,
 * so an empty list gives 0.
 */
internal fun createSegmentControlsContent(
    viewModel: AudioDetailViewModel,
    playerState: State<PlayerUiState>,
    audioDetailState: State<AudioDetailUiState>
): @Composable () -> Unit = {
    val currentSegmentIndex by viewModel.selectedIndexFlow.collectAsState()
    renderControlsRow(
        playerState.value.isPlaying,
        playerState.value.isLoading,
        currentIndex = currentSegmentIndex,
        totalSegments = audioDetailState.value.detailList.size,
        onTogglePlay = createTogglePlayFunction(viewModel),
        onPlayPrevious = createPlayPreviousSegmentFunction(viewModel),
        onPlayNext = createPlayNextSegmentFunction(viewModel)
    )
}
