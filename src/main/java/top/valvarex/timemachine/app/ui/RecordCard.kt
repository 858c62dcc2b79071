/*
 * Renders recorded-conversation cards with Compose: a horizontal pager of cards built from a list
 * of ASRClassify records, each card's text body, its tag chips, and chat-style dialogue bubble
 * rows. Data moves from dataList into the pager, which picks one record per page and hands it to
 * RecordActivityCard with a shared RecordCardActions object. RecordCardTxtContent chooses what to
 * list from the record itself: chat lines first, then dialogue parsed from detail, then the raw
 * detail. Favourite, upload and delete requests leave the UI only through RecordCardActions, which
 * the view-model wrapper forwards to RecordViewModel.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.RecordViewModel
import java.io.File
import kotlin.math.absoluteValue
import android.util.Log
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.drawShareBottomSheet
import top.valvarex.timemachine.app.util.shareRecord
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.rotate
import top.valvarex.timemachine.app.util.AppLogger
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.LogCategory

/**
 * Builds a RecordCardActions that forwards to RecordViewModel, so RecordCardPager and the cards
 * below it depend only on that interface and never on the view model.
 */
@Composable
fun RecordCardPagerForViewModel(
    pagerState: PagerState,
    dataList: List<ASRClassify>,
    viewModel: RecordViewModel,
    playIndex: Int,
    flipCount: Int = 0,
    showDateTime: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTapCard: (ASRClassify) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on viewModel, so the same listener object survives recompositions and the cards keep a
    // stable actions reference; only a different viewModel creates a new one.
    val cardListener = remember(viewModel) {
        object : RecordCardActions {
            override fun onToggleFavorite(context: Context, classify: ASRClassify) {
                viewModel.toggleFavorite(context, classify)
            }

            override fun onUploadImage(
                context: Context,
                classify: ASRClassify,
                imageFile: File,
                onComplete: (Int) -> Unit
            ) {
                // onComplete is passed through untouched, so RecordViewModel decides when it is
                // called and with which Int.
                viewModel.uploadImage(context, classify, imageFile, onComplete)
            }

            /**
             * Runs after the delete confirmation and removes the record.
             */
            override fun onDelete(context: Context, classify: ASRClassify) {
                viewModel.deleteItem(context, classify)
            }
        }
    }
    // Every parameter is passed on unchanged; the only thing this wrapper adds is the actions
    // object.
    RecordCardPager(
        pagerState = pagerState,
        dataList = dataList,
        actions = cardListener,
        playIndex = playIndex,
        flipCount = flipCount,
        showDateTime = showDateTime,
        onPlayFromIndex = onPlayFromIndex,
        onTapCard = onTapCard,
        modifier = modifier
    )
}

/**
 * Each pager page index is used directly as an index into dataList, and playIndex, flipCount and
 * showDateTime reach every card unchanged.
 */
@Composable
fun RecordCardPager(
    pagerState: PagerState,
    dataList: List<ASRClassify>,
    actions: RecordCardActions,
    playIndex: Int,
    flipCount: Int = 0,
    showDateTime: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTapCard: (ASRClassify) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 30dp horizontal content padding leaves room at both edges for the neighbouring cards to
    // show, with 10dp between pages.
    HorizontalPager(
        state = pagerState,
        contentPadding = PaddingValues(horizontal = 30.dp),
        pageSpacing = 10.dp,
        modifier = modifier
    ) { page ->
        val data = dataList.getOrNull(page) ?: return@HorizontalPager
        // Gives this page's distance from the current page, including the drag fraction. Example:
        // currentPage 2 with fraction 0.25 gives page 3 |2 - 3 + 0.25| = 0.75 and page 2 0.25. The
        // clamp keeps pages two or more away at 1.
        val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
            .absoluteValue
            .coerceIn(0f, 1f)
        // Cards shrink as they move away from the current page.
        val scale = 1f - 0.08602148f * pageOffset
        // Compares only against currentPage and ignores the offset fraction, so exactly one page
        // is marked current at a time, even mid-drag.
        val isCurrentPage = page == pagerState.currentPage

        // The arguments are positional and bind by order to RecordActivityCard's parameters.
        // playIndex and flipCount are both Int, and isCurrentPage and showDateTime are both
        // Boolean, so a reorder of that signature would still compile.
        RecordActivityCard(
            data,
            actions,
            isCurrentPage,
            playIndex,
            flipCount,
            showDateTime,
            onPlayFromIndex,
            remember(onTapCard, data) { { onTapCard(data) } },
            Modifier.graphicsLayer {
                // Scaling in the graphics layer changes only how the card is drawn, not its
                // layout, so page width and spacing in the pager stay fixed.
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin.Center
            }
        )
    }
}

/**
 * Shows one horizontal line of chips: at most one highlighted sensitive period, followed by the
 * keyword and user-tag chips.
 */
@Composable
internal fun RecordCardTagRow(
    data: ASRClassify
) {
    // Rebuilt only when data changes. Up to three keyWords come first, then each userTag, trimmed,
    // skipped when blank or "N/A", and cut to four characters. Example: keyWords [a,b,c,d] and
    // userTag [" playground ", "N/A"] give [a, b, c, "play"].
    val keywords = remember(data) {
        val tags = mutableListOf<String>()
        data.keyWords?.take(3)?.forEach { tags += it }
        data.userTag?.forEach { tag ->
            val text = tag.trim()
            if (text.isNotEmpty() && text != "N/A") {
                tags += text.take(4)
            }
        }
        tags
    }
    // The horizontal scroll lets a long chip list run off to the side instead of wrapping or
    // squeezing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first sensitive period is shown, with a larger corner radius and a shadow. A
        // null or empty list shows no period chip.
        data.sensitivePeriods?.firstOrNull()?.let { period ->
            Surface(
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF1E0),
                shadowElevation = 2.dp
            ) {
                Text(
                    text = period,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFF212121),
                    fontSize = 12.sp
                )
            }
        }
        // Keyword chips reuse the period colour at half alpha without a shadow, so they read as
        // less prominent.
        keywords.forEach { keyword ->
            Surface(
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFFFF1E0).copy(alpha = 0.5f)
            ) {
                Text(
                    text = keyword,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF212121),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws one card's text face: a summary title, a scrollable dialogue panel, tags, and a bottom row
 * with the favourite button and the time.
 */
@Composable
fun RecordCardTxtContent(
    data: ASRClassify,
    actions: RecordCardActions,
    showDateTime: Boolean = false,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Controls whether the share bottom sheet at the end of this function is composed.
    var showShareChooser by remember { mutableStateOf(false) }

    // Log テキスト内容 用于调试
    LaunchedEffect(data.id) {
        // Keyed on data.id, so it logs once per record instead of on every recomposition.
        Log.d("RecordCard", "RecordCardTxtContent: id=${data.id}, smr=${data.smr}, chatSize=${data.chat?.size}, detailLength=${data.detail?.length}")
    }
    // 对话列表状态：缓存 detail 解析结果，避免重复解析
    var dialogueItems by remember(data.detail) { mutableStateOf<List<String>>(emptyList()) }

    // 当 detail 变化时重新解析
    LaunchedEffect(data.detail) {
        // 没有 chat 时解析对话内容
        if (data.chat.isNullOrEmpty()) {
            // Parsing runs only when chat is null or empty. Each parsed entry becomes "speaker
            // label：text" with a full-width colon. dialogueItems is reset by the keyed remember
            // and filled only after this effect runs, so the first frame after a detail change can
            // fall through to the raw-detail branch below.
            dialogueItems = data.parseAudioDetails().map { "${it.getSpeakerLabel()}：${it.getDisplayText()}" }
        }
    }

    // The gesture detector restarts only when data.id changes, so it keeps calling the onTap and
    // onLongPress lambdas captured when it last started.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(data.id) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                    onTap = { onTap() },
                )
            }
    ) {
        // The 70dp bottom padding keeps the column clear of the action row, which is overlaid at
        // the bottom of the Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 70.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An empty smr falls back to a fixed placeholder string. The title is limited to two
            // lines, with an ellipsis after that.
            Text(
                text = if (data.smr.isNotEmpty()) data.smr else "\u6682\u65e0\u573a\u666f\u63cf\u8ff0",
                modifier = Modifier
                    .padding(top = 28.dp)
                    .padding(horizontal = 36.dp)
                    .fillMaxWidth(),
                color = Color(0xFF212121),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the dialogue panel all the height left between the title and the
            // tag row.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp, 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // chat 优先，其次是解析出的对话，最后是原始 detail
                    if (!data.chat.isNullOrEmpty()) {
                        // The !! relies on the isNullOrEmpty check on the branch just above.
                        items(data.chat!!.size) { index ->
                            Text(text = data.chat!![index])
                        }
                    } else if (dialogueItems.isNotEmpty()) {
                        items(dialogueItems.size) { index ->
                            Text(text = dialogueItems[index])
                        }
                    } else if (!data.detail.isNullOrEmpty()) {
                        // Reached only when there are no chat lines and parsing produced no
                        // dialogue.
                        item(content = DetailItemContent(data))
                    } else {
                        // With nothing to show, the list holds one empty item.
                        item { }
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // 标签
            RecordCardTagRow(data = data)

            Spacer(modifier = Modifier.height(5.dp))
        }
        // The row is aligned to the bottom of the Box over the padded column. The trailing 32dp
        // spacer matches the 32dp IconButton, so SpaceBetween centres the time between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon follows data.isFavorite, so it only changes when a new data with the
            // updated flag is passed in; the tap itself just goes through actions.
            IconButton(
                onClick = {
                    actions.onToggleFavorite(context, data)
                },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = if (data.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (data.isFavorite) Color.Red else Color(0xFF212121),
                )
            }

            // 日時表示
            val dateString = if (showDateTime) {
                // 日付と時刻
                DateFormatter.formatDateTime(data.startTime + data.st)
            } else {
                // 時刻のみ
                DateFormatter.formatTimeOfDay(data.startTime + data.st)
            }
            // The time shown is startTime + st. showDateTime selects the date-and-time format over
            // time of day alone.
            Text(
                text = dateString,
                color = Color(0xFF929292),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.size(32.dp))
        }
    }
    // While the sheet is open, a post launches shareRecord with the chosen index in this
    // composable's scope, and dismissing clears the flag.
    if (showShareChooser) {
        drawShareBottomSheet(
            data,
            onDismissRequest = { showShareChooser = false },
            onPosted = { index: Int ->
                scope.launch {
                    shareRecord(context, data, index)
                }
            },
        )
    }
}

/**
 * 对话气泡行
 */
@Composable
fun RecordCardDialogueRow(
    detail: ASRResult,
    isPlaying: Boolean,  // 播放状态
    onBubbleTap: () -> Unit
) {
    // isChild controls the whole mirrored layout. A child row is right-aligned, with an orange
    // bubble, white text, the avatar on the right and the waveform on the left; any other speaker
    // gets the reverse.
    val context = LocalContext.current
    val familyMemberManager = FamilyMemberManager.getInstance(context)
    val isChild = familyMemberManager.isChildSpeaker(detail.speaker)
    
    // 验证状态传递
    androidx.compose.runtime.LaunchedEffect(isPlaying) {
        if (isPlaying) {
            // Logs only the first ten characters of the text, and only when isPlaying becomes
            // true.
            android.util.Log.d("RecordCard", "Row is playing: speaker=${detail.speaker}, text=${detail.text.take(10)}")
        }
    }
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isChild) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // For a non-child speaker the avatar and its 8dp gap come before the bubble column.
        if (!isChild) {
            FamilyMemberAvatarView(
                speakerOrUserName = detail.speaker,
                size = 32.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        
        // weight(1f, fill = false) lets the column shrink to its content while stopping a long
        // bubble from pushing the avatar out of the row.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isChild) Alignment.End else Alignment.Start
        ) {
            // 说话人标签和时间（孩子的说话人标签在右，时间在左）
            if (isChild) {
                // 孩子的说话人标签在右侧
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For a child the time comes before the speaker label; the else branch
                    // reverses this. Both use startTime + stMs.
                    Text(
                        text = DateFormatter.formatTimeOfDay(detail.startTime + detail.stMs),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = detail.getSpeakerLabel(),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            } else {
                // 成员的时间在右侧（说话人标签在左）
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = detail.getSpeakerLabel(),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = DateFormatter.formatTimeOfDay(detail.startTime + detail.stMs),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(4.dp))
            
            Row(
                horizontalArrangement = if (isChild) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 孩子发言时，在气泡左侧显示扬声器波形（从右到左）
                if (isChild) {
                    // The waveform is always composed and only hidden with alpha 0 when not
                    // playing, so the bubble does not shift sideways when playback starts or
                    // stops. The 180° rotation makes it point away from the child's bubble.
                    CustomLottieView(
                        assetPath = "volume_playing",
                        modifier = androidx.compose.ui.Modifier
                            .size(16.dp)
                            .rotate(180f)
                            .graphicsLayer {
                                alpha = if (isPlaying) 1f else 0f
                            },
                        isPlaying = isPlaying,
                        tintColor = Color(0xFFFEAE4F)  // 与背景色一样的橘色
                    )
                    
                    Spacer(modifier = Modifier.width(6.dp))
                }
                
                // 气泡 - 显示displayText
                val backgroundColor = if (isChild) Color(0xFFFEAE4F) else Color.White
                // The bubble takes taps itself and sends them through handleBubbleTap, which logs
                // before calling onBubbleTap.
                Surface(
                    modifier = Modifier.weight(1f, fill = false),
                    shape = RoundedCornerShape(12.dp),
                    color = backgroundColor,
                    shadowElevation = 2.dp,
                    onClick = {
                        handleBubbleTap(detail, onBubbleTap)
                    }
                ) {
                    Text(
                        text = detail.getDisplayText(),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (isChild) Color.White else Color(0xFF212121),
                        fontSize = 14.sp
                    )
                }
                
                // 成员发言时，在气泡右侧显示扬声器波形（从左到右）
                if (!isChild) {
                    Spacer(modifier = Modifier.width(6.dp))
                    CustomLottieView(
                        assetPath = "volume_playing",
                        modifier = androidx.compose.ui.Modifier
                            .size(16.dp)
                            .graphicsLayer {
                                alpha = if (isPlaying) 1f else 0f
                            },
                        isPlaying = isPlaying,
                        tintColor = Color(0xFFFEAE4F)  // 与背景色一样的橘色
                    )
                }
            }
        }
        
        // 孩子发言时，在右侧显示头像
        if (isChild) {
            Spacer(modifier = Modifier.width(8.dp))
            // The child's avatar comes last, so it sits at the right edge, matching the End
            // arrangement.
            FamilyMemberAvatarView(
                speakerOrUserName = detail.speaker,
                size = 32.dp
            )
        }
    }
}

/**
 * 气泡点击处理：打印日志后回调
 */
private fun handleBubbleTap(
    item: ASRResult,
    onTap: () -> Unit
) {
    // Records the speaker and stMs of the tapped bubble under the audio category before calling
    // back.
    AppLogger.d("对话气泡点击: speaker=${item.speaker}, st=${item.stMs}", LogCategory.AUDIO)
    onTap()
}
