/*
 * Composables for the record page and the favourites page. Callers own the state, and these pieces
 * draw it and report taps through callbacks. RecordHeader reports where its date and "+" areas sit
 * in root coordinates as android Rects, so popups can be anchored there. The playback pieces read
 * AudioPlayer's playing and current-item flows, and the empty pager reads
 * RecordViewModel.isLoading. Icons come from Java-side content objects, which javaContent casts to
 * composable lambdas. The dialogs render only while their show flag is true.
 */
package top.valvarex.timemachine.app.ui

import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.chat.RecordViewModel
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.ToastManager

// 记录页（RecordScreen）与收藏页（FavoritesActivity）的组成部分

private val Orange = Color(0xFFFEAE4F)

/** RecordComponentsIcons 里的 Java 组合函数（Function2）当作 @Composable () -> Unit 调用 */
@Suppress("UNCHECKED_CAST")
private fun javaContent(content: Function2<*, *, *>): @Composable () -> Unit = content as @Composable () -> Unit

/**
 * Converts the float root bounds to an integer Rect by truncation. For example, a left of 12.7
 * becomes 12.
 */
private fun LayoutCoordinates.rootRect(): Rect = boundsInRoot().let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }

/**
 * 顶部：日期与当天总时长（点击打开日历），右侧“+”（打开菜单）；回调带各自在界面中的位置
 */
@Composable
fun RecordHeader(
    dateText: String,
    durationText: String,
    onDateClick: (Rect) -> Unit,
    onMenuClick: (Rect) -> Unit
) {
    // Both rects start as an all-zero Rect and are overwritten on every layout pass. A click
    // therefore reports the latest position, not the one from the first layout.
    var dateRect by remember { mutableStateOf(Rect()) }
    var menuRect by remember { mutableStateOf(Rect()) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .onGloballyPositioned { dateRect = it.rootRect() }
                .semantics { contentDescription = "选择日期" }
                .clickable { onDateClick(dateRect) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = dateText, color = Color(0xFF212121), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = durationText, color = Color(0xFF929292), fontSize = 12.sp)
        }
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(44.dp)
                .onGloballyPositioned { menuRect = it.rootRect() }
                .semantics { contentDescription = "添加" }
                .clickable { onMenuClick(menuRect) },
            contentAlignment = Alignment.Center
        ) {
            Text(text = "+", color = Color(0xFF212121), fontSize = 28.sp)
        }
    }
}

/**
 * 当天没有记录时的占位卡片（RecordScreen 给 4 页）；加载中显示进度
 */
@Composable
fun EmptyRecordPager(
    pagerState: PagerState,
    viewModel: RecordViewModel,
    flipCount: Int,
    modifier: Modifier = Modifier
) {
    // The loading flag is collected once for the whole pager, so every page switches between
    // spinner and empty content together.
    val isLoading by viewModel.isLoading.collectAsState()
    HorizontalPager(
        state = pagerState,
        contentPadding = PaddingValues(horizontal = 30.dp),
        pageSpacing = 10.dp,
        modifier = modifier
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.6f)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // While loading, each page shows only a spinner. Afterwards a single LazyColumn item
            // draws the empty-day content.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Orange)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item(content = RecordCardSingletons.emptyContentLambda)
                }
            }
        }
    }
}

/**
 * 播放进度条；拖动结束时以 0..1 的比例回调 onSeek
 */
@Composable
fun PlaybackProgressBar(
    progress: Float,
    currentPosition: Long,
    duration: Long,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Non-null only while the thumb is being dragged. It then overrides the incoming progress, so
    // playback updates do not pull the thumb back under the finger.
    var dragValue by remember { mutableStateOf<Float?>(null) }
    Column(modifier = modifier) {
        Slider(
            value = dragValue ?: progress.coerceIn(0f, 1f),
            onValueChange = { dragValue = it },
            onValueChangeFinished = {
                dragValue?.let(onSeek)
                dragValue = null
            },
            modifier = Modifier.semantics { contentDescription = "播放进度" },
            colors = SliderDefaults.colors(thumbColor = Orange, activeTrackColor = Orange)
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(DateFormatter.formatDuration(currentPosition), color = Color(0xFF929292), fontSize = 12.sp)
            Text(DateFormatter.formatDuration(duration), color = Color(0xFF929292), fontSize = 12.sp)
        }
    }
}

/**
 * 播放控制：看原文（翻到背面）、播放/暂停、全部播放
 */
@Composable
fun PlaybackControls(
    audioDetails: List<ASRResult>,
    currentPlayingIndex: Int,
    playbackStartIndex: Int,
    currentClassify: ASRClassify?,
    audioPlayer: AudioPlayer,
    onPlayFromIndex: (Int) -> Unit,
    onFlip: () -> Unit,
    onPlayAll: () -> Unit
) {
    val isPlaying by audioPlayer.playingFlow.collectAsState()
    val currentItemId by audioPlayer.currentItemIdFlow.collectAsState()
    // Compares fmt to "txt" ignoring case, so "TXT" also counts. A null classify or null fmt gives
    // false.
    val isText = currentClassify?.fmt.equals("txt", true)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .semantics { contentDescription = "原文" }
                .clickable(enabled = currentClassify != null && !isText) { onFlip() }
        ) {
            javaContent(RecordComponentsIcons.originalTextIcon)()
        }
        Box(
            modifier = Modifier
                .semantics { contentDescription = if (isPlaying) "暂停" else "播放" }
                .clickable(enabled = audioDetails.isNotEmpty() || currentItemId != null) {
                    when {
                        isPlaying -> audioPlayer.pausePlayback()
                        // 暂停中：接着播
                        currentItemId != null -> audioPlayer.resumePlayback()
                        else -> onPlayFromIndex(
                            when {
                                currentPlayingIndex >= 0 -> currentPlayingIndex
                                playbackStartIndex >= 0 -> playbackStartIndex
                                else -> 0
                            }
                        )
                    }
                }
        ) {
            // The icon follows the playing flow, so it switches between pause and play as
            // AudioPlayer reports state changes.
            javaContent(if (isPlaying) RecordComponentsIcons.pauseIcon else RecordComponentsIcons.playIcon)()
        }
        Box(
            modifier = Modifier
                .semantics { contentDescription = "全部播放" }
                .clickable(enabled = currentClassify != null) { onPlayAll() }
        ) {
            javaContent(RecordComponentsIcons.playAllIcon)()
        }
    }
}

/**
 * 卡片上方显示当前记录的类型
 */
@Composable
fun RecordBackgroundOverlay(
    currentClassify: ASRClassify?,
    modifier: Modifier = Modifier,
    statusBarHeight: Dp = 0.dp
) {
    // With no current record nothing is drawn, not even the outer Box.
    if (currentClassify == null) return
    Box(modifier = modifier) {
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = statusBarHeight + 44.dp + 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Orange.copy(alpha = 0.9f)
        ) {
            Text(
                text = currentClassify.getTypeLabel(),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * 文字记录输入框；“对话模式”勾选时按对话整理。空文本不提交
 */
@Composable
fun TextInputDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, Boolean) -> Unit
) {
    // Returning before remember means the typed text and the two flags leave composition when the
    // dialog closes, so each opening starts empty and with dialogue mode off.
    if (!show) return
    val context = LocalContext.current
    val inputText = remember { mutableStateOf("") }
    val focused = remember { mutableStateOf(false) }
    val dialogueMode = remember { mutableStateOf(false) }
    // Built once per opening. It shares the same text, focus and mode states, so the decoration
    // can react to them without being rebuilt.
    val decoration = remember { TextRecordFieldContent(Color(0xFF929292).value.toLong(), inputText, focused, dialogueMode) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("文字记录", color = Color(0xFF212121), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(12.dp))
                BasicTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp)
                        .background(Color(0xFFFFF8E6), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .onFocusChanged { focused.value = it.isFocused }
                        .semantics { contentDescription = "文字记录内容" },
                    textStyle = TextStyle(color = Color(0xFF212121), fontSize = 14.sp),
                    decorationBox = { innerTextField -> decoration(innerTextField) }
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.clickable { dialogueMode.value = !dialogueMode.value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier.size(20.dp)) {
                        javaContent(if (dialogueMode.value) RecordComponentsIcons.dialogueModeOnIcon else RecordComponentsIcons.dialogueModeOffIcon)()
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("对话模式", color = Color(0xFF212121), fontSize = 14.sp)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = RecordCardSingletons.cancelButtonLambda)
                    // Submitting trims the text. An empty result only shows a warning and keeps
                    // the dialog open. Closing the dialog after a valid submit is left to the
                    // caller, since onDismiss is not called here.
                    TextButton(onClick = {
                        val text = inputText.value.trim()
                        if (text.isEmpty()) {
                            ToastManager.showWarning(context, "请输入内容")
                        } else {
                            onSubmit(text, dialogueMode.value)
                        }
                    }) {
                        Text("提交", color = Orange)
                    }
                }
            }
        }
    }
}

/**
 * 提交后等待服务端整理的弹窗
 */
@Composable
fun ProcessingDialog(show: Boolean, onDismiss: () -> Unit) {
    // Like the text dialog, nothing is composed while show is false. The caller decides whether
    // onDismiss really hides it.
    if (!show) return
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = Orange)
                Spacer(modifier = Modifier.height(12.dp))
                Text("AI 正在整理记录…", color = Color(0xFF212121), fontSize = 14.sp)
            }
        }
    }
}

/**
 * 播放列表：点选一条跳到那张卡片
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordPlaylistMenuView(
    classifies: List<ASRClassify>,
    currentIndex: Int,
    showDateTime: Boolean,
    highlightCurrent: Boolean,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    footer: @Composable () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
            itemsIndexed(classifies) { index, item ->
                val startAt = item.startTime + item.st
                // Highlighting needs both the flag and an index match, so the favourites list can
                // turn it off while still passing an index.
                val isCurrent = highlightCurrent && index == currentIndex
                ListItem(
                    headlineContent = {
                        Text(
                            item.getSceneDescription(),
                            color = if (isCurrent) Orange else Color(0xFF212121),
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1
                        )
                    },
                    supportingContent = {
                        Text(if (showDateTime) DateFormatter.formatDateTime(startAt) else DateFormatter.formatTimeOfDay(startAt))
                    },
                    modifier = Modifier.clickable { onSelect(index) }
                )
                // A divider follows every entry, including the last one before the footer.
                HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray.copy(alpha = 0.5f))
            }
            // The footer is the last lazy item, so it scrolls with the list and appears only after
            // all entries.
            item { footer() }
        }
    }
}
