package top.valvarex.timemachine.app.ui

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AudioPlayer

@Composable
fun RecordCardBackContent(
    data: top.valvarex.timemachine.app.model.ASRClassify,
    isExpanded: Boolean,
    selectedLineIndex: Int,
    onPlayFromIndex: (Int) -> Unit,
    onFlipClick: () -> Unit  // 翻回正面
) {
    val context = LocalContext.current
    val audioPlayer = remember { AudioPlayer.getInstance(context) }
    var dialogueItems by remember { mutableStateOf<List<ASRResult>>(emptyList()) }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // 加载对话详情
    LaunchedEffect(data) {
        // Parsed again whenever data changes. Until this runs, the list is empty and nothing is
        // drawn.
        dialogueItems = top.valvarex.timemachine.app.model.parseAudioDetails(data)
        Log.d("RecordCard", "BackContent: id=${data.id}, detailsSize=${dialogueItems.size}")
    }

    // 列表高度，用于把选中行滚动到靠近中间的位置
    var listHeight by remember { mutableIntStateOf(0) }

    // Keyed only on selectedLineIndex, so isExpanded and dialogueItems are read when the index
    // changes. A selection made before the details finish loading is not scrolled to later. It is
    // only scrolled to when the index changes again.
    LaunchedEffect(selectedLineIndex) {
        if (isExpanded) {
            // -1 means no line is selected. An index beyond the loaded items is skipped, so
            // scrolling never targets a missing item.
            if (selectedLineIndex != -1 && selectedLineIndex < dialogueItems.size) {
                // A negative offset moves the item down from the top edge. With listHeight 1200 px
                // the offset is -500, so the line sits about 500 px down, near the middle. Before
                // the first measurement listHeight is 0, and the line lands at the top.
                val scrollOffset = if (listHeight > 0) -(listHeight / 2 - 100) else 0
                listState.animateScrollToItem(selectedLineIndex, scrollOffset)
            }
        }
    }

    // 点击任意位置翻回正面（无点击效果）
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> listHeight = size.height }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onFlipClick() }
    ) {
        // Collected here so the selected bubble's alpha follows play and pause.
        val isPlaying by audioPlayer.isPlaying.collectAsState()

        // 简易对话视图
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            itemsIndexed(dialogueItems) { index, item ->
                val isGod = item.speaker == "god"
                // Matched by position, so the index must refer to the same list order that was
                // parsed from data.
                val isSelected = index == selectedLineIndex

                SelectionContainer {
                    // This inner clickable takes row taps, so tapping a line plays from it instead
                    // of flipping the card. Only taps outside the rows reach the Box's flip
                    // handler.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPlayFromIndex(index) },
                        verticalAlignment = Alignment.Top
                    ) {
                        // The god avatar goes on the left and the user's on the right. The
                        // weighted bubble fills the width between them.
                        if (isGod) {
                            // 上帝头像
                            Image(
                                painter = painterResource(android.R.drawable.ic_menu_agenda),
                                contentDescription = "上帝",
                                modifier = Modifier
                                    .size(44.dp)
                                    .padding(top = 2.dp, end = 8.dp)
                                    .clip(CircleShape)
                            )
                        }

                        Box(modifier = Modifier.weight(1f)) {
                            androidx.compose.material3.Surface(
                                color = if (isSelected && isExpanded) {
                                    // 选中状态，播放中时完全不透明
                                    val selectedAlpha = if (isPlaying) 1f else 0.9f
                                    if (isGod)
                                        androidx.compose.ui.graphics.Color.LightGray.copy(alpha = selectedAlpha)
                                    else
                                        top.valvarex.timemachine.ui.theme.LineYellow.copy(alpha = selectedAlpha)
                                } else {
                                    // 未选中状态，半透明
                                    if (isGod)
                                        androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.3f)
                                    else
                                        top.valvarex.timemachine.ui.theme.LineYellow.copy(alpha = 0.3f)
                                },
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                androidx.compose.foundation.layout.Column(
                                    modifier = Modifier
                                        .padding(horizontal = 12.dp, vertical = 10.dp)
                                        .fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    androidx.compose.material3.Text(
                                        text = item.content,
                                        fontSize = 15.sp,
                                        color = androidx.compose.ui.graphics.Color.Black,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }

                        if (!isGod) {
                            Image(
                                painter = painterResource(android.R.drawable.ic_menu_agenda),
                                contentDescription = "我",
                                modifier = Modifier
                                    .size(44.dp)
                                    .padding(top = 2.dp, start = 8.dp)
                                    .clip(CircleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}
