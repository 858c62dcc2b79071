package top.valvarex.timemachine.app.ui

import android.util.Log
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.drawShareBottomSheet

@Composable
fun RecordCardTxtContent(
    data: ASRClassify,
    actions: ClassifyListener,
    showDateTime: Boolean = false,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var showShareChooser by remember { mutableStateOf(false) }

    // Log テキスト内容 用于调试
    LaunchedEffect(data.id) {
        // Logs once per record id, not on every recomposition.
        Log.d("RecordCard", "RecordCardTxtContent: id=${data.id}, smr=${data.smr}, chatSize=${data.chat?.size}, detailLength=${data.detail?.length}")
    }
    // 对话列表状态：缓存 detail 解析结果，避免重复解析
    var dialogueItems by remember(data.detail) { mutableStateOf<List<String>>(emptyList()) }

    // 当 detail 变化时重新解析
    LaunchedEffect(data.detail) {
        // 没有 chat 时解析对话内容
        if (data.chat.isNullOrEmpty()) {
            // The parse runs only when chat is null or empty. Because the effect is keyed on
            // detail alone, a later change in chat does not trigger a parse.
            dialogueItems = data.parseAudioDetails()
        }
    }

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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 70.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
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
            // weight(1f) gives the list all height left between the title and the tag row, so long
            // dialogue scrolls instead of pushing the tags off.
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
                        // Chat wins over parsed dialogue, and parsed dialogue wins over raw
                        // detail, so only one source is ever shown.
                        items(data.chat!!.size) { index ->
                            Text(text = data.chat!![index])
                        }
                    } else if (dialogueItems.isNotEmpty()) {
                        items(dialogueItems.size) { index ->
                            Text(text = dialogueItems[index])
                        }
                    } else if (!data.detail.isNullOrEmpty()) {
                        item {
                            Text(text = data.detail.orEmpty())
                        }
                    } else {
                        // With no chat, no parsed lines and no detail, the list shows a single
                        // empty item.
                        item { }
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            // 标签
            RecordCardTagRow(data = data)

            Spacer(modifier = Modifier.height(5.dp))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = {
                    notifyClassify(actions = actions, context, data = data)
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
            Text(
                text = dateString,
                color = Color(0xFF929292),
                fontSize = 14.sp
            )
            // This 32dp spacer mirrors the 32dp favorite button, so SpaceBetween keeps the date
            // text centred between two equal-width ends.
            Spacer(modifier = Modifier.size(32.dp))
        }
    }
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
