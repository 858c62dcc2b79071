package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ChatMessage
import top.valvarex.timemachine.app.util.WelcomeMessageService

/**
 * 一条对话气泡：用户消息靠右；助手回答靠左，下方是引用的记录、重试（给了 onActionClick 时）和推荐问题。
 * 长按气泡复制内容。
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun MessageBubble(
    message: ChatMessage,
    onQuestionClick: (String) -> Unit,
    onActionClick: (() -> Unit)?,
    onContentCopy: (String) -> Unit,
    onClassifySelect: (ASRClassify) -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val copy = {
        clipboard.setText(AnnotatedString(message.content))
        onContentCopy(message.content)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.isFromUser) Alignment.End else Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (message.isFromUser) Color(0xFFFEAE4F) else Color(0xFFF2F2F7),
                    RoundedCornerShape(16.dp)
                )
                .combinedClickable(onClick = {}, onLongClick = copy)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (message.isStreaming && message.content.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("  思考中…", color = Color.Gray, fontSize = 15.sp)
            } else {
                Text(
                    text = message.content,
                    color = if (message.isFromUser) Color.White else Color(0xFF333333),
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
            }
        }
        if (message.isFromUser) return@Column

        message.disclaimer?.let {
            Text(it, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // 回答引用的记录，点开进入录音详情
        message.asrClassifys?.forEach { classify ->
            Column(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .widthIn(max = 300.dp)
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .clickable { onClassifySelect(classify) }
                    .padding(10.dp)
            ) {
                Text("${classify.getTypeLabel()} · ${classify.getFormattedTime()}", color = Color.Gray, fontSize = 12.sp)
                Text(classify.smr, color = Color(0xFF333333), fontSize = 14.sp, maxLines = 2)
            }
        }
        if (onActionClick != null && message.isComplete && !message.isStreaming) {
            TextButton(onClick = onActionClick, content = ChatViewComposables.retryButtonPainter())
        }
        message.recommendedQuestions?.takeIf { it.isNotEmpty() }?.let { questions ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                questions.forEachIndexed { index, question ->
                    SuggestionChip(onClick = { onQuestionClick(question) }, label = { SuggestionTextContent(questions, index).render() })
                }
            }
        }
    }
}

/**
 * 欢迎语接口给出的推荐问题；等待回答时不可点。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecommendedQuestions(isPendingState: Boolean, onQuestionClick: (String) -> Unit) {
    val questions = WelcomeMessageService.loadRecommendedQuestions(LocalContext.current) ?: return
    FlowRow(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        questions.forEach { question ->
            SuggestionChip(
                onClick = { onQuestionClick(question) },
                label = { Text(question) },
                enabled = !isPendingState
            )
        }
    }
}
