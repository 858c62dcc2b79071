/*
 * Shows recordings one card per page for a chosen day and lets the user play them, seek, pick a
 * date from a calendar or submit text. RecordViewModel holds the record list, the selected key,
 * calendar data and scroll targets; the composable collects these flows into state. A shared
 * AudioPlayer reports its position, duration and errors. That position is mapped back onto the
 * card's parsed ASR segments, which decides which segment is highlighted. Playback always goes
 * through playFromIndexToEnd, which merges the segments from a start index into one continuous
 * clip and reports the absolute start time back so progress can be mapped.
 */
package top.valvarex.timemachine.app.ui

import android.graphics.Rect
import android.util.Log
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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import navigation.OverlayScreens
import app.compose.DrawableIds
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.LogCategory
import top.valvarex.timemachine.app.util.AppLogger
import top.valvarex.timemachine.app.util.TokenManager
import app.chat.RecordViewModel
import java.util.Calendar
import kotlin.math.sqrt

/**
 * 录音主页面
 * 
 * 按日期分页展示录音卡片，支持播放、日历选择与文字输入
 */
@Composable
fun RecordScreen(
    modifier: Modifier = Modifier,
    recordViewModel: RecordViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioPlayer = remember { AudioPlayer.getInstance(context) }
    val familyMemberManager = remember { FamilyMemberManager.getInstance(context) }
    val navigator = LocalScreenNavigator.current

    val classifyMap by recordViewModel.classifyMap.collectAsState()
    val calendarResponse by recordViewModel.calendarResponse.collectAsState()
    recordViewModel.isLoading.collectAsState()
    recordViewModel.errorMessage.collectAsState()
    val lastLoadedDate by recordViewModel.lastLoadedDate.collectAsState()
    recordViewModel.isLoadingMore.collectAsState()
    recordViewModel.hasMore.collectAsState()
    val selectedKey by recordViewModel.selectedKey.collectAsState()
    val isPreSorted by recordViewModel.isPreSorted.collectAsState()
    val familyMembers by familyMemberManager.membersFlow.collectAsState()
    val userInfo by TokenManager.getInstance(context).userInfoFlow.collectAsState()

    // Recomputed only when the member list or the user info emits, and it keys the effect that
    // loads the latest recording date, so a member switch reloads data.
    val selectedMemberId = remember(familyMembers, userInfo) {
        familyMemberManager.getSelectedMemberId()
    }

    // UI临时状态
    var showCalendar by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showTextInput by remember { mutableStateOf(false) }
    var showProcessing by remember { mutableStateOf(false) }
    var dateAnchorRect by remember { mutableStateOf<Rect?>(null) }
    // menuAnchorRect is filled from the header's menu callback and passed to AddMenuBubbleView to
    // place the bubble.
    var menuAnchorRect by remember { mutableStateOf<Rect?>(null) }

    // 没有数据时显示4页占位
    val pagerState = rememberPagerState(pageCount = {
        val list = classifyMap[selectedKey] ?: emptyList()
        if (list.isEmpty()) 4 else list.size
    })

    // Fires on every settled page change, including the four placeholder pages shown when the list
    // is empty.
    LaunchedEffect(pagerState.currentPage) {
        recordViewModel.onPageChanged(pagerState.currentPage)
    }

    val scrollTarget by recordViewModel.scrollTarget.collectAsState()
    // Scrolls to the requested page, then clears the target back to null, so a later request for
    // the same page is a new key value and fires again.
    LaunchedEffect(scrollTarget) {
        scrollTarget?.let { page ->
            pagerState.scrollToPage(page)
            recordViewModel.clearScrollTarget()
        }
    }

    // 监听关闭弹窗事件
    LaunchedEffect(Unit) {
        // Collects for the whole life of the screen; each event closes both the processing dialog
        // and the text input dialog together.
        recordViewModel.dialogDismissEvent.collect {
            showProcessing = false
            showTextInput = false
        }
    }

    val currentPosition by audioPlayer.positionFlow.collectAsState()
    val duration by audioPlayer.durationFlow.collectAsState()
    val playerError by audioPlayer.errorFlow.collectAsState()

    // Keyed on the error value, so a non-null error shows one toast, and an identical error
    // emitted again without a change in between shows none.
    LaunchedEffect(playerError) {
        playerError?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        }
    }

    // 播放状态
    var audioDetails by remember { mutableStateOf<List<ASRResult>>(emptyList()) }
    // -1 means no segment is highlighted; it is reset to -1 whenever the card changes.
    var currentPlayingIndex by remember { mutableIntStateOf(-1) }
    // Index of the segment playback was started from; while it is -1, the progress-to-segment
    // mapping below does nothing.
    var playbackStartIndex by remember { mutableIntStateOf(-1) }
    // Absolute start time in ms of the clip handed to the player, so playbackBaseTimeMs plus the
    // player position gives a time on the segment timeline.
    var playbackBaseTimeMs by remember { mutableStateOf(0L) }
    // Absolute timeline position from the last progress-bar seek; the next play call uses it if it
    // falls within the played range, then it is cleared.
    var manualSeekPositionMs by remember { mutableStateOf<Long?>(null) }
    var flipCount by remember { mutableStateOf(0) }

    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val density = LocalDensity.current
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues(density).calculateTopPadding()

    // 顶部留白：按半径385dp的圆弧在屏幕边缘处的高度计算
    val topSpacerHeight = remember(screenWidth, statusBarHeight) {
        // headerBottom is added and subtracted, so the result is 405 - sqrt(385² - halfWidth²).
        // For a 360dp screen: halfWidth 180, 148225 - 32400 = 115825, sqrt ≈ 340.3, giving about
        // 64.7dp.
        val halfWidth = screenWidth.value / 2f
        val headerBottom = 44f + statusBarHeight.value
        (405f + headerBottom - sqrt(148225f - halfWidth * halfWidth) - headerBottom).coerceAtLeast(0f).dp
    }
    val bottomSpacerHeight = 56.dp

    // Sorted by absolute start (startTime + st) unless the view model reports the list as already
    // sorted; page indices refer to this ordering.
    val classifyList = remember(classifyMap, selectedKey, isPreSorted) {
        val list = classifyMap[selectedKey] ?: emptyList()
        if (!isPreSorted) list.sortedBy { it.startTime + it.st } else list
    }

    // Null while the list is empty or the pager sits on a page past the end, such as a placeholder
    // page, so everything below must handle a missing card.
    val currentClassify = remember(classifyList, pagerState.currentPage) {
        if (classifyList.isNotEmpty() && pagerState.currentPage < classifyList.size) {
            classifyList[pagerState.currentPage]
        } else {
            null
        }
    }

    // 成员变化时加载最近一次录音所在日期
    LaunchedEffect(selectedMemberId) {
        // -1 means no member is selected, so nothing is fetched. Otherwise the latest recording's
        // date is loaded with its index as the target. With no recording, today is loaded at index
        // 0.
        if (selectedMemberId != -1) {
            recordViewModel.fetchLatestRecordTime(context) { latestTime ->
                if (latestTime != null) {
                    recordViewModel.loadRecordsForDate(context, latestTime)
                    recordViewModel.setTargetIndex(recordViewModel.indexForTime(latestTime))
                } else {
                    recordViewModel.loadRecordsForDate(context, System.currentTimeMillis())
                    recordViewModel.setTargetIndex(0)
                }
            }
        }
        // Reads lastLoadedDate as it is when the effect starts, so initial data loads only if no
        // date has been loaded yet.
        if (lastLoadedDate.isNullOrEmpty()) {
            recordViewModel.loadInitialData(context)
        }
    }

    // 切换卡片时停止播放并解析音频片段
    LaunchedEffect(currentClassify) {
        // Stops audio on every card change and resets both indices, so a segment index from the
        // previous card never points into the new segment list.
        audioPlayer.stop()
        if (currentClassify == null) {
            audioDetails = emptyList()
        } else if (currentClassify.detail == null) {
            audioDetails = emptyList()
        } else {
            audioDetails = currentClassify.parseAudioDetails()
        }
        currentPlayingIndex = -1
        playbackStartIndex = -1
    }

    // 根据播放进度更新当前片段索引
    LaunchedEffect(currentPosition, audioDetails, playbackStartIndex) {
        // Example: base 12000 ms plus player position 3500 gives 15500, and the first segment with
        // stMs ≤ 15500 ≤ etMs is chosen. Segments with etMs 0 are skipped. When no segment
        // matches, the last highlight is kept.
        if (playbackStartIndex >= 0 && playbackStartIndex < audioDetails.size) {
            val startDetail = audioDetails[playbackStartIndex]
            val currentTimeMs = playbackBaseTimeMs + currentPosition
            val index = audioDetails.indexOfFirst {
                it.etMs > 0 && currentTimeMs >= it.stMs && currentTimeMs <= it.etMs
            }
            Log.d(
                "RecordActivity",
                "Update index: currentTimeMs=$currentTimeMs, index=$index, playbackStartIndex=$playbackStartIndex, currentPlaybackTime=$currentPosition"
            )
            if (index != -1 && currentPlayingIndex != index) {
                currentPlayingIndex = index
            }
        }
    }

    // 主内容
    Box(modifier = modifier.fillMaxSize()) {
        // The background follows the hour of the card's startTime, or the current hour when there
        // is no card.
        val timeOfDay = remember(currentClassify) {
            currentClassify?.let { getTimeOfDayAt(it.startTime) } ?: getCurrentTimeOfDay()
        }
        val backgroundRes = when (timeOfDay) {
            TimeOfDay.MORNING -> DrawableIds.bg_morning
            TimeOfDay.NOON -> DrawableIds.bg_noon
            TimeOfDay.NIGHT -> DrawableIds.bg_night
        }
        Image(
            painter = painterResource(backgroundRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.statusBarsPadding().height(0.dp))

            // The header date uses the absolute start time (startTime + st), the same value used
            // for sorting, and falls back to today.
            val dateText = currentClassify?.let { DateFormatter.formatMonthDay(it.startTime + it.st) }
                ?: DateFormatter.formatMonthDay(System.currentTimeMillis())
            val durationText = formatDurationText(classifyList)
            RecordHeader(
                dateText,
                durationText,
                { frame ->
                    dateAnchorRect = frame
                    showCalendar = true
                },
                { frame ->
                    menuAnchorRect = frame
                    showMenu = true
                }
            )

            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(topSpacerHeight))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 465.dp)
                            .weight(1f, false),
                        contentAlignment = Alignment.Center
                    ) {
                        // With no records, the placeholder pager is driven by the same pagerState,
                        // whose page count is 4 in that case.
                        if (classifyList.isEmpty()) {
                            EmptyRecordPager(
                                pagerState,
                                recordViewModel,
                                flipCount,
                                Modifier.fillMaxSize()
                            )
                        } else {
                            RecordCardPagerForViewModel(
                                pagerState,
                                classifyList,
                                recordViewModel,
                                currentPlayingIndex,
                                flipCount,
                                onPlayFromIndex = { index ->
                                    playFromIndexToEnd(index, audioDetails, audioPlayer, manualSeekPositionMs) { startIndex, startMs ->
                                        playbackStartIndex = startIndex
                                        // Record where playback began so position updates can be
                                        // mapped to segments, and drop the consumed manual seek.
                                        playbackBaseTimeMs = startMs
                                        manualSeekPositionMs = null
                                    }
                                },
                                onTapCard = { data ->
                                    // 文本类型不打开音频详情
                                    if (!data.fmt.equals("txt", ignoreCase = true)) {
                                        navigator { onBack -> showAudioDetail(data, onBack) }
                                    }
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }

                    // Fraction of the current clip, not of the whole card; 0 while the player
                    // reports no duration, which avoids dividing by zero.
                    val progress = if (duration > 0L) currentPosition.toFloat() / duration else 0f
                    PlaybackProgressBar(
                        progress,
                        currentPosition,
                        duration,
                        { fraction ->
                            if (classifyList.isNotEmpty()) {
                                // Player-relative seek converted to the absolute timeline.
                                // Example: duration 20000 ms and fraction 0.25 give 5000 ms. With
                                // base 12000 ms this stores 17000 ms for the next play call.
                                val seekMs = (duration * fraction).toLong()
                                audioPlayer.seekTo(seekMs)
                                manualSeekPositionMs = playbackBaseTimeMs + seekMs
                            }
                        },
                        Modifier.width(310.dp)
                    )

                    PlaybackControls(
                        audioDetails,
                        currentPlayingIndex,
                        playbackStartIndex,
                        currentClassify,
                        audioPlayer,
                        { index ->
                            if (classifyList.isNotEmpty()) {
                                // Ignored when there are no records, so the controls can't start
                                // playback on placeholder pages.
                                playFromIndexToEnd(index, audioDetails, audioPlayer, manualSeekPositionMs) { startIndex, startMs ->
                                    playbackStartIndex = startIndex
                                    playbackBaseTimeMs = startMs
                                    manualSeekPositionMs = null
                                }
                            }
                        },
                        { flipCount += 1 },
                        {
                            if (classifyList.isNotEmpty()) {
                                // Play-all is only requested when there is at least one record.
                                recordViewModel.setPlayAll(true)
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(bottomSpacerHeight))
                }
            }
            Spacer(modifier = Modifier.navigationBarsPadding())
        }

        // Drawn after the main column, so it sits above the cards and controls; the menu and
        // dialogs below are drawn above it in turn.
        RecordBackgroundOverlay(currentClassify, Modifier.fillMaxSize(), statusBarHeight)

        if (showMenu) {
            AddMenuBubbleView(
                { showTextInput = true },
                {
                    showMenu = false
                    navigator(OverlayScreens.favoritesScreen())
                },
                { showMenu = false },
                menuAnchorRect
            )
        }

        // Submitting opens the processing dialog first; both dialogs are closed by the view
        // model's dismiss event collected above.
        TextInputDialog(
            showTextInput,
            { showTextInput = false }
        ) { text, dialogueMode ->
            showProcessing = true
            recordViewModel.submitText(context, text, dialogueMode)
        }

        ProcessingDialog(showProcessing) { showProcessing = false }

        if (showCalendar) {
            // Dates that have recordings come from the calendar response, defaulting to an empty
            // list; the current card's absolute start time marks the selected day.
            val startTimes = calendarResponse?.data?.startTimes ?: emptyList()
            val selectedTime = currentClassify?.let { it.startTime + it.st }
            CustomCalendarDialog(
                { showCalendar = false },
                { time ->
                    showCalendar = false
                    recordViewModel.loadRecordsForDate(context, time)
                    recordViewModel.setTargetIndex(recordViewModel.indexForTime(time))
                    // Resets the pager to page 0 right away; the target index set just before is
                    // applied later through the scroll-target flow.
                    scope.launch { pagerState.scrollToPage(0) }
                },
                startTimes,
                selectedTime
            )
        }
    }
}

/**
 * Hours 6–11 are MORNING, 12–17 NOON, and everything else NIGHT, using the device's default time
 * zone.
 */
fun getCurrentTimeOfDay(): TimeOfDay {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when (hour) {
        in 6..11 -> TimeOfDay.MORNING
        in 12..17 -> TimeOfDay.NOON
        else -> TimeOfDay.NIGHT
    }
}

/**
 * Same hour bands as getCurrentTimeOfDay, applied to a given epoch millisecond time; for example,
 * 17:59 is NOON and 18:00 is NIGHT.
 */
fun getTimeOfDayAt(time: Long): TimeOfDay {
    val cal = Calendar.getInstance()
    cal.timeInMillis = time
    val hour = cal.get(Calendar.HOUR_OF_DAY)
    return when (hour) {
        in 6..11 -> TimeOfDay.MORNING
        in 12..17 -> TimeOfDay.NOON
        else -> TimeOfDay.NIGHT
    }
}

/**
 * Sums et - st over all cards as milliseconds and returns the placeholder label when the list is
 * empty or the total is under one second.
 */
private fun formatDurationText(classifyList: List<ASRClassify>): String {
    if (classifyList.isEmpty()) return "时长"
    val totalMs = classifyList.sumOf { (it.et - it.st).toLong() }
    val seconds = totalMs / 1000
    if (seconds == 0L) return "时长"
    val minutes = seconds / 60.0
    val hours = seconds / 3600.0
    return when {
        // Whole values print without decimals: 3600 s gives "1h" and 90 s gives "1.5分钟". Fractions
        // format to one decimal, then trailing zeros and the dot are trimmed, so 7056 s (1.96 h)
        // becomes "2.0" and then "2h".
        hours >= 1.0 -> if (hours % 1 == 0.0) "${hours.toInt()}h" else String.format("%.1f", hours).trimEnd('0').trimEnd('.') + "h"
        minutes >= 1.0 -> if (minutes % 1 == 0.0) "${minutes.toInt()}分钟" else String.format("%.1f", minutes).trimEnd('0').trimEnd('.') + "分钟"
        else -> "${seconds}秒"
    }
}

// 从指定索引播放到结束
private fun playFromIndexToEnd(
    startIndex: Int,
    details: List<ASRResult>,
    audioPlayer: top.valvarex.timemachine.app.util.AudioPlayer,
    manualSeekPositionMs: Long?,
    onPlaybackStarted: (Int, Long) -> Unit
) {
    // Starts playback from a segment through the last segment that has an end time, as one
    // continuous clip.
    AppLogger.d("playFromIndexToEnd: startIndex=$startIndex, detailsSize=${details.size}, manualSeek=$manualSeekPositionMs", LogCategory.AUDIO)
    
    // Out-of-range or empty input returns without touching the player or calling
    // onPlaybackStarted, so screen state stays as it was.
    if (details.isEmpty() || startIndex < 0 || startIndex >= details.size) {
        AppLogger.warn("playFromIndexToEnd: 无效的参数", LogCategory.AUDIO)
        return
    }
    // 找到最后一个有效片段的索引
    var lastValidIndex = details.size - 1
    // Walks back past trailing segments whose etMs is 0, but never below startIndex. Example: ends
    // [3000, 7000, 0] with start 1 give lastValidIndex 1.
    while (lastValidIndex >= startIndex && details[lastValidIndex].etMs == 0) {
        lastValidIndex--
    }
    if (lastValidIndex < startIndex) {
        AppLogger.warn("playFromIndexToEnd: 未找到有效的结束片段", LogCategory.AUDIO)
        return
    }
    // A manual seek is used only if it lies within [first stMs, last valid etMs]. Example: range
    // 3000–7000 and seek 5000 plays 5000–7000; a seek at 9000 falls back to 3000.
    val firstDetail = details[startIndex]
    val lastValidDetail = details[lastValidIndex]
    // 确定播放起始位置：优先使用手动定位位置，如果没有则使用第一个片段的开始时间
    val playStartMs = if (manualSeekPositionMs != null && 
                         manualSeekPositionMs >= firstDetail.stMs && 
                         manualSeekPositionMs <= lastValidDetail.etMs) {
        manualSeekPositionMs
    } else {
        firstDetail.stMs.toLong()
    }
    // 创建一个连续的音频结果，从播放起始位置开始到最后一个有效片段结束
    val continuousResult = firstDetail.copy(
        stMs = playStartMs.toInt(),
        etMs = lastValidDetail.etMs
    )
    AppLogger.d("playFromIndexToEnd: 执行播放 - st=${continuousResult.stMs}ms, et=${continuousResult.etMs}ms", LogCategory.AUDIO)
    // 设置当前播放索引为起始索引，并传递起始位置信息
    onPlaybackStarted(startIndex, playStartMs)
    audioPlayer.playAsrResult(continuousResult)
}
