/*
 * Shows the favorites screen, where favorited records appear as a pager of cards and the
 * speech-recognition results of the selected card can be played. The view model's `classifies`
 * flow feeds the pager, and the current page picks the selected record. That record's details are
 * parsed into a result list and also reported back to the view model. `playResultsFrom` merges a
 * run of results into one segment for the shared `AudioPlayer` and records where that segment
 * starts. Player position is added to that start to find which result to highlight. A separate
 * empty state and a navigation bar fill the rest of the layout.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import app.compose.DrawableIds
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.AudioPlayer
import viewmodel.FavoritesViewModel

/**
 * The default view model comes from `LocalContext` cast to `ComponentActivity`, so the screen must
 * be hosted directly in such an activity. The view model is scoped to that activity, not to this
 * composable.
 */
@Composable
fun FavoritesActivity(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = { },
    viewModel: FavoritesViewModel = viewModel(LocalContext.current as ComponentActivity)
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { AudioPlayer.getInstance(ctx) }
    val slideBackNavigator = LocalScreenNavigator.current
    val classifies by viewModel.classifies.collectAsState()
    viewModel.loading.collectAsState()
    viewModel.loadingMore.collectAsState()
    viewModel.hasMore.collectAsState()
    val showPlaylistMenu by viewModel.playlistMenuVisible.collectAsState()
    // The page count is never zero: with no favorites it is 1, although the empty state is shown
    // instead of the pager then.
    val pagerState = rememberPagerState(pageCount = { if (classifies.isEmpty()) 1 else classifies.size })
    player.currentItemIdFlow.collectAsState()
    val currentPositionMs by player.positionFlow.collectAsState()
    val duration by player.durationFlow.collectAsState()
    val errorMsg by player.errorFlow.collectAsState()

    // Keyed on the message, so a toast appears each time the error changes to a new non-null
    // value. Repeating the same message does not restart the effect.
    LaunchedEffect(errorMsg) {
        errorMsg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }

    // Parsed results of the selected record. Index -1 means no result is highlighted.
    var currentResultList by remember { mutableStateOf<List<ASRResult>>(emptyList()) }
    var currentResultIndex by remember { mutableIntStateOf(-1) }
    // The start index stays -1 until playback starts from this screen, and highlighting waits for
    // that. `segmentOffsetMs` is the absolute start of the playing segment, because player
    // position counts from the segment start.
    var playStartIndex by remember { mutableIntStateOf(-1) }
    var segmentOffsetMs by remember { mutableStateOf(0L) }
    // An absolute position set by seeking. The next `playResultsFrom` call uses it and then clears
    // it. `flipCount` only counts control presses and passes them to the pager.
    var dragValueMs by remember { mutableStateOf<Long?>(null) }
    var flipCount by remember { mutableStateOf(0) }

    val naviHeight = 44
    val listRootHeight = 473
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    val density = LocalDensity.current
    val statusBarTop = WindowInsets.statusBars.asPaddingValues(density).calculateTopPadding()
    // Top padding of the card list, derived from the screen width, the status bar and the navigation bar
    val paddingDp = remember(screenWidthDp, statusBarTop) {
        // Example: a 360dp-wide screen with a 24dp status bar gives halfWidth 180, sqrt(147456 -
        // 32400) ≈ 339.2, so 473 - 339.2 - 68 ≈ 65.8dp. A negative result is raised to 0.
        val halfWidth = screenWidthDp.value / 2f
        (listRootHeight - sqrt(147456f - halfWidth * halfWidth) - (statusBarTop.value + naviHeight)).coerceAtLeast(0f).dp
    }
    val bottomSpacing = 56.dp

    // The bounds check guards against `currentPage` pointing past the list after it shrinks, for
    // example after a favorite is removed. In that case the value is null.
    val selectedAudioDetail = remember(classifies, pagerState.currentPage) {
        if (classifies.isNotEmpty() && pagerState.currentPage < classifies.size) {
            classifies[pagerState.currentPage]
        } else {
            null
        }
    }

    // Keyed on `Unit`, so favorites load once each time this screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.loadFavorites(ctx)
    }

    // Each page change stops playback, then re-parses the new record's results and resets both
    // indices so no highlight carries over. A null `detail` gives an empty list without calling
    // the parser.
    LaunchedEffect(selectedAudioDetail) {
        player.stop()
        val item = selectedAudioDetail
        if (item == null) {
            currentResultList = emptyList()
        } else {
            currentResultList = if (item.detail == null) emptyList() else item.parseAudioDetails()
            viewModel.onClassifySelected(ctx, item)
        }
        currentResultIndex = -1
        playStartIndex = -1
    }

    // Highlight the result that contains the current playback position
    LaunchedEffect(currentPositionMs, currentResultList, playStartIndex) {
        // Results with `etMs` of 0 are never matched. Bounds are inclusive, so at a shared
        // boundary the earlier result wins. Example: results 0–1000 and 1000–2500, offset 800,
        // position 200 give 1000, which is index 0. No match keeps the previous highlight.
        if (playStartIndex >= 0 && playStartIndex < currentResultList.size) {
            val absoluteMs = segmentOffsetMs + currentPositionMs
            val index = currentResultList.indexOfFirst {
                it.etMs > 0 && absoluteMs >= it.stMs && absoluteMs <= it.etMs
            }
            if (index != -1 && currentResultIndex != index) {
                currentResultIndex = index
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        // The background follows the time of day of the record's start, or the current time when
        // nothing is selected.
        val timeOfDay = remember(selectedAudioDetail) {
            selectedAudioDetail?.let { getTimeOfDayAt(it.startTime) } ?: getCurrentTimeOfDay()
        }
        val backgroundRes = when (timeOfDay) {
            TimeOfDay.MORNING -> DrawableIds.morningBackground
            TimeOfDay.NOON -> DrawableIds.noonBackground
            TimeOfDay.NIGHT -> DrawableIds.nightBackground
        }
        Image(
            painter = painterResource(id = backgroundRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // A zero-height spacer with status-bar padding reserves exactly the status bar inset.
            Spacer(Modifier.statusBarsPadding().height(0.dp))
            FavoritesNavigationBar(onBackClick = onBackClick)
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (classifies.isEmpty()) {
                    FavoritesEmptyState(paddingDp, bottomSpacing)
                } else {
                    Spacer(Modifier.height(paddingDp))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The pager is capped at 465dp and takes weight with fill=false, so it
                        // shrinks on short screens but never grows past its content.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 465.dp)
                                .weight(1f, fill = false),
                            contentAlignment = Alignment.Center
                        ) {
                            // Remembered per view model, so the pager gets the same listener
                            // instance across recompositions.
                            val listener = remember(viewModel) {
                                object : RecordCardActions {
                                    override fun onToggleFavorite(context: Context, item: ASRClassify) {
                                        viewModel.toggleFavorite(context, item)
                                    }

                                    override fun onUploadImage(
                                        context: Context,
                                        item: ASRClassify,
                                        file: File,
                                        onComplete: (Int) -> Unit
                                    ) {
                                        viewModel.uploadImage(context, item, file, onComplete)
                                    }

                                    override fun onDelete(context: Context, item: ASRClassify) {
                                        viewModel.delete(context, item)
                                    }
                                }
                            }
                            // The play callback starts from the tapped result and stores where
                            // that segment begins. The detail callback opens the record through
                            // the slide-back navigator.
                            RecordCardPager(
                                pagerState,
                                classifies,
                                listener,
                                currentResultIndex,
                                flipCount,
                                true,
                                { index ->
                                    playResultsFrom(index, currentResultList, player, dragValueMs) { startIndex, startMs ->
                                        playStartIndex = startIndex
                                        segmentOffsetMs = startMs
                                        // Clearing the drag value makes a seek affect only the
                                        // next play request.
                                        dragValueMs = null
                                    }
                                },
                                { data ->
                                    slideBackNavigator { onBack -> showAudioDetail(data, onBack) }
                                },
                                Modifier.fillMaxSize()
                            )
                        }
                        // A zero duration gives 0 instead of dividing by zero. Example: 30000 of
                        // 120000 ms gives 0.25.
                        val progress = if (duration > 0L) currentPositionMs.toFloat() / duration else 0f
                        // A seek fraction is turned into a position within the current segment;
                        // 0.5 of 60000 is 30000 ms. That position plus `segmentOffsetMs` is stored
                        // as the absolute drag position.
                        PlaybackProgressBar(
                            progress,
                            currentPositionMs,
                            duration,
                            onSeek = { fraction ->
                                val seekMs = (duration * fraction).toLong()
                                player.seekTo(seekMs)
                                dragValueMs = segmentOffsetMs + seekMs
                            },
                            modifier = Modifier.width(286.dp)
                        )
                        // The controls share the same play logic as the cards. They also increment
                        // `flipCount` and can open the playlist menu.
                        PlaybackControls(
                            currentResultList,
                            currentResultIndex,
                            playStartIndex,
                            selectedAudioDetail,
                            player,
                            { index ->
                                playResultsFrom(index, currentResultList, player, dragValueMs) { startIndex, startMs ->
                                    playStartIndex = startIndex
                                    segmentOffsetMs = startMs
                                    dragValueMs = null
                                }
                            },
                            { flipCount++ },
                            { viewModel.setPlaylistMenuVisible(true) }
                        )
                        Spacer(Modifier.height(bottomSpacing))
                    }
                }
            }
            Spacer(Modifier.navigationBarsPadding())
        }
        // The overlay is drawn after the column, so it sits on top of the cards.
        RecordBackgroundOverlay(selectedAudioDetail, Modifier.fillMaxSize(), statusBarTop)
        // The menu is drawn last, above everything. Picking an entry animates the pager there and
        // hides the menu. The page change then runs the selection effect above.
        if (showPlaylistMenu) {
            RecordPlaylistMenuView(
                classifies,
                pagerState.currentPage,
                true,
                true,
                { index ->
                    scope.launch { pagerState.animateScrollToPage(index) }
                    viewModel.setPlaylistMenuVisible(false)
                },
                { viewModel.setPlaylistMenuVisible(false) },
                { }
            )
        }
    }
}

// Plays from the given result up to the last result that has an end time; a drag position inside that range becomes the start
private fun playResultsFrom(
    startIndex: Int,
    results: List<ASRResult>,
    player: AudioPlayer,
    dragValueMs: Long?,
    onStart: (Int, Long) -> Unit
) {
    // Nothing happens and `onStart` is not called for an empty list or an index out of range.
    if (results.isEmpty() || startIndex < 0 || startIndex >= results.size) return
    var lastIndex = results.size - 1
    // Trailing results without an end time are dropped from the range. Example: `etMs` values
    // [1000, 2500, 0] with start 0 give lastIndex 1.
    while (lastIndex >= startIndex && results[lastIndex].etMs == 0) {
        lastIndex--
    }
    // If every result from the start onward lacks an end time, nothing is played.
    if (lastIndex < startIndex) return
    val first = results[startIndex]
    val last = results[lastIndex]
    var startMs = first.stMs.toLong()
    // A drag position is used only inside [first start, last end]. Otherwise playback begins at
    // the first result's start.
    if (dragValueMs != null && dragValueMs >= first.stMs && dragValueMs <= last.etMs) {
        startMs = dragValueMs
    }
    // One segment spans from the chosen start to the last timed end and keeps the first result's
    // other fields. `startMs` is narrowed back to Int.
    val segment = first.copy(stMs = startMs.toInt(), etMs = last.etMs)
    // The caller's state is updated before playback begins, so position updates are added to the
    // new offset.
    onStart(startIndex, startMs)
    player.playAsrResult(segment)
}

/**
 * The top spacer uses the same `paddingDp` as the card list. The message is centered in the
 * remaining space above `safeBottom`.
 */
@Composable
fun FavoritesEmptyState(paddingDp: Dp, safeBottom: Dp) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(paddingDp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(id = DrawableIds.emptyFavorites),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray.copy(alpha = 0.6f)
            )
            Spacer(Modifier.height(16.dp))
            // The two lines say there are no favorites yet and that long-pressing a conversation
            // record adds it to favorites.
            Text("暂无收藏", color = Color.Gray, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Text("长按对话记录可以添加到收藏", color = Color.Gray.copy(alpha = 0.8f), fontSize = 14.sp)
        }
        Spacer(Modifier.height(safeBottom))
    }
}

@Composable
fun FavoritesNavigationBar(
    onBackClick: () -> Unit
) {
    // The 44dp height matches `naviHeight`, which is subtracted when computing the card list's top
    // padding.
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 4.dp)
    ) {
        IconButton(onClick = onBackClick, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        Text(
            "我的收藏",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Gray,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
