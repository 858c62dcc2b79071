/*
 * Builds the recording detail screen from AudioDetailViewModel state: a top bar with back,
 * favorite and share, a tab row and pager over the DialogueStyle values, and below them either the
 * deep-dialogue input or the waveform and playback controls. Most behaviour is delegated to helper
 * factories such as createDetailPagerContent and createSeekToFunction, which receive the view
 * model and the remembered states. An AsrDetailState created once per view model backs the
 * dialogue page; its record and segments are reassigned on every recomposition, and it highlights
 * whichever segment index the view model reports. Deep-dialogue scrolling is driven by three
 * effects keyed on message count, last message length and streaming state.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward5
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.drawShareBottomSheet
import top.valvarex.timemachine.app.util.shareRecord

/**
 * 录音详情页：顶栏（返回、收藏、分享），总结/对话/深度对话三个分页，底部为播放控制或深度对话输入框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioDetailView(viewModel: AudioDetailViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val audioDetailState = viewModel.uiState.collectAsState()
    val playerState = viewModel.playbackState.collectAsState()
    val progress by viewModel.progress.collectAsState()
    val waveform by viewModel.waveform.collectAsState()
    val duration by viewModel.durationFlow.collectAsState()
    val selectedIndex by viewModel.selectedIndexFlow.collectAsState()
    // Remembered so the array is not rebuilt on each recomposition; its order is both the tab
    // order and the page order.
    val styles = remember { DialogueStyle.values() }
    val pagerState = rememberPagerState(pageCount = { styles.size })
    // One list state per page, so each page keeps its scroll position when the user switches tabs;
    // the dialogue one is also handed to AsrDetailState.
    val summaryPagerState = rememberLazyListState()
    val dialoguePagerState = rememberLazyListState()
    val deepDialoguePagerState = rememberLazyListState()
    // The selected text and the job that clears it are held here so they survive page changes and
    // are shared with the page content.
    val selectedContentState = remember { mutableStateOf<String?>(null) }
    val clearSelectionJob = remember { mutableStateOf<Job?>(null) }
    // True while a favorite request runs: it blocks repeat taps and swaps the heart icon for a
    // spinner.
    val favoritePending = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    // Prefers the latest item from the UI state and falls back to the view model's initial item
    // until the state holds one.
    val classify = audioDetailState.value.item ?: viewModel.item

    // Keyed on the view model, so highlight and speaker selection survive recomposition; values
    // captured at creation go stale, which is why the record and segments are reassigned below.
    val asrDetailState = remember(viewModel) {
        AsrDetailState(
            asrClassify = classify,
            audioDetails = audioDetailState.value.detailList,
            onAudioDetailsChange = { viewModel.updateSegments(it) },
            editable = false,
            onEditModeChange = {},
            context = context,
            scope = scope,
            listState = dialoguePagerState,
            listIndex = 0,
            audioPlayer = AudioPlayer.getInstance(context),
            familyMemberManager = FamilyMemberManager.getInstance(context)
        )
    }
    // 对话列表跟随最新的记录和分段
    asrDetailState.asrClassify = classify
    asrDetailState.audioDetails = audioDetailState.value.detailList

    // Keyed on the view model, so its setup runs again, after the old teardown, if a different
    // view model is passed in.
    DisposableEffect(viewModel, effect = createDisposableEffect(viewModel))
    // Each change of the deep-dialogue list's layout info is passed to the logger built for that
    // list.
    LaunchedEffect(deepDialoguePagerState) {
        snapshotFlow { deepDialoguePagerState.layoutInfo }.collect(createDeepDialogueScrollLogger(deepDialoguePagerState))
    }
    // 深度对话跟随新消息、流式内容和流结束滚到底部
    val chatMessages = audioDetailState.value.chatMessages
    LaunchedEffect(chatMessages.size, block = createScrollToEndEffect(deepDialoguePagerState))
    // A LaunchedEffect cancels its running block when its key changes, so while text streams in
    // each new chunk restarts the delayed scroll and cancels one still waiting.
    LaunchedEffect(chatMessages.lastOrNull()?.content?.length, block = createScrollDelay50Effect(deepDialoguePagerState))
    LaunchedEffect(audioDetailState.value.isStreaming, block = createScrollDelay200Effect(deepDialoguePagerState))
    // 高亮跟随播放中的分段
    LaunchedEffect(selectedIndex) {
        // A null index means no segment is selected, and the current highlight is left as it is.
        selectedIndex?.let { asrDetailState.highlight(it) }
    }

    // 点页面空白处收起输入焦点
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF7F7F7)).pointerInput(Unit, createClearFocusOnTapEffect(focusManager))) {
        // The title is the record's type label, recomputed whenever the record in the UI state
        // changes.
        CommonNavigationBar(
            title = classify.getTypeLabel(),
            backButton = {
                IconButton(onClick = onBack, content = AudioDetailViewComposables.backIconLambda)
            },
            actionButton = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = {
                            if (!favoritePending.value) {
                                // Set before launching, so a second tap in the same frame is
                                // ignored; ToggleFavoriteAction gets this state together with the
                                // record.
                                favoritePending.value = true
                                scope.launch { ToggleFavoriteAction(classify, context, favoritePending).invoke() }
                            }
                        }
                    ) {
                        // The favourite flag is read again once the request is no longer pending.
                        if (favoritePending.value) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            // Reads the record's favorite flag on every recomposition, so the icon
                            // reflects whichever record the UI state holds.
                            Icon(
                                if (classify.isFavorited()) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (classify.isFavorited()) "取消收藏" else "收藏",
                                tint = Color.White
                            )
                        }
                    }
                    // Only raises the flag; the share sheet itself is composed at the end of this
                    // function.
                    IconButton(onClick = { showShareSheet.value = true }, content = AudioDetailViewComposables.shareLabelLambda)
                }
            }
        )
        // The indicator follows the pager's current page, so swiping between pages also moves the
        // selected tab.
        TabRow(selectedTabIndex = pagerState.currentPage, containerColor = Color.White) {
            styles.forEachIndexed { index, style ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch(block = createPagerSwitchEffect(focusManager, pagerState, styles, style)) },
                    text = { Text(style.label) }
                )
            }
        }
        // weight(1f) gives the pager all the height left between the tab row and the bottom area.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            pageContent = createDetailPagerContent(
                styles,
                summaryPagerState,
                audioDetailState,
                viewModel,
                asrDetailState,
                dialoguePagerState,
                playerState,
                deepDialoguePagerState,
                scope,
                selectedContentState.value,
                selectedContentState,
                clearSelectionJob
            )
        )
        // The bottom area depends on the current page: the deep-dialogue page shows the input
        // field, and every other page shows the waveform and playback controls.
        if (styles[pagerState.currentPage] == DialogueStyle.DeepDialogue) {
            DeepDialogueInputArea(
                isGenerating = audioDetailState.value.isStreaming,
                onSendMessage = createSendMessageFunction(viewModel)
            )
        } else {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Built once per composition of this area and used by the tap handler below.
                val seekTo = createSeekToFunction(viewModel)
                AudioDetailWaveformView(
                    allData = waveform,
                    progress = progress,
                    modifier = Modifier.fillMaxWidth().pointerInput(duration) {
                        detectTapGestures { offset ->
                            if (size.width > 0) seekTo(offset.x / size.width * duration)
                        }
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = createRewind5SecondsFunction(viewModel)) {
                        Icon(Icons.Default.Replay5, contentDescription = "后退5秒")
                    }
                    TextButton(onClick = createFastRewindFunction(viewModel)) { Text("0.5x") }
                    TextButton(onClick = createResetPlaybackSpeedFunction(viewModel)) { Text("1x") }
                    TextButton(onClick = createFastForwardFunction(viewModel)) { Text("2x") }
                    IconButton(onClick = createForward5SecondsFunction(viewModel)) {
                        Icon(Icons.Default.Forward5, contentDescription = "前进5秒")
                    }
                }
                // The factory returns a composable lambda, which is invoked here at once to emit
                // the segment controls under the speed row.
                createSegmentControlsContent(viewModel, playerState, audioDetailState)()
            }
        }
    }

    if (showShareSheet.value) {
        // The chosen option is shared in a coroutine; the sheet stays up until its own dismiss
        // request clears the flag.
        drawShareBottomSheet(classify, onDismissRequest = { showShareSheet.value = false }) { option ->
            scope.launch { shareRecord(context, classify, option) }
        }
    }
}

/**
 * 播放控制行：上一段、播放/暂停（加载中显示进度圈）、下一段，以及当前段序号。
 */
@Composable
internal fun renderControlsRow(
    isPlaying: Boolean,
    isLoading: Boolean,
    currentIndex: Int?,
    totalSegments: Int,
    onTogglePlay: () -> Unit,
    onPlayPrevious: () -> Unit,
    onPlayNext: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onPlayPrevious) {
            Icon(Icons.Default.SkipPrevious, contentDescription = "上一段")
        }
        // While loading, the spinner replaces the play button entirely, so play cannot be toggled
        // until loading ends.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        } else {
            IconButton(onClick = onTogglePlay) { PlayLabelContent(isPlaying)() }
        }
        IconButton(onClick = onPlayNext) {
            Icon(Icons.Default.SkipNext, contentDescription = "下一段")
        }
        // The index is zero-based: index 2 of 12 shows "3/12", and a null index shows "0/12".
        Text(
            text = "${(currentIndex ?: -1) + 1}/$totalSegments",
            fontSize = 13.sp,
            color = Color.Gray
        )
    }
}

/**
 * 对话分页：每段一行（说话人、时间、文字）。点行播放该段，点说话人选择家庭成员改角色；播放中的段高亮。
 */
internal fun LazyListScope.dialogueItems(state: AsrDetailState, isPlaying: Boolean) {
    // A row is highlighted only while playing and only when its index equals the state's
    // highlightedIndex; rows otherwise stay white.
    itemsIndexed(state.audioDetails) { index, result ->
        val highlighted = isPlaying && index == state.highlightedIndex
        // The background is drawn before the inner padding, so the highlight and the tap area
        // cover the whole padded box, while the outer horizontal padding leaves a margin around
        // it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(
                    if (highlighted) Color(0xFFFADAAD) else Color.White,
                    RoundedCornerShape(8.dp)
                )
                .pointerInput(index) { detectTapGestures(onTap = { state.playAt(index) }) }
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = result.getSpeakerLabel(),
                    color = Color(0xFFFEAE4F),
                    fontSize = 13.sp,
                    modifier = Modifier.pointerInput(result) {
                        // Keyed on the result, so the handler is rebuilt when the row shows a
                        // different segment.
                        detectTapGestures(onTap = { state.selectedResult = result })
                    }
                )
                Text(
                    text = "  " + result.getFormattedStartTime(),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            Text(text = result.text, fontSize = 15.sp, color = Color.Black)
        }
        // 点说话人后弹出成员选择
        if (state.selectedResult == result) {
            // The picker is composed inside the row whose result equals selectedResult, so at most
            // one row shows it at a time.
            SpeakerPickerDialog(state, result)
        }
    }
}

@Composable
private fun SpeakerPickerDialog(state: AsrDetailState, result: ASRResult) {
    // The member list is collected from the state, so the picker updates if the family list
    // changes while it is open.
    val members by state.familyMembers.collectAsState()
    AlertDialog(
        onDismissRequest = { state.selectedResult = null },
        title = DialogueContentComposables.familyMemberTitleContent,
        text = {
            Column {
                members.forEach { member ->
                    TextButton(
                        onClick = {
                            // 与角色选择相同："role_nickname"（昵称非空时），否则只用 role
                            val role = if (!member.nickname.isNullOrEmpty()) "${member.role}_${member.nickname}" else member.role
                            state.selectedResult = null
                            state.updateSpeaker(result, role)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label falls back to the role only when the nickname is null.
                        Text(member.nickname ?: member.role, modifier = Modifier.fillMaxWidth(), color = Color.Black)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { state.selectedResult = null }, content = DialogueContentComposables.textButtonContent)
        }
    )
}
