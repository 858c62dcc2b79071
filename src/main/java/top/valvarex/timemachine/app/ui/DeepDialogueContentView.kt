/*
 * Builds the parts of a question-and-answer chat screen. One part is a bottom input bar whose
 * single round button sends the draft text, or signals stop while a reply is being generated. The
 * other is a LazyList extension that adds either a greeting item for an empty conversation or one
 * bubble per message, followed by bottom spacing. The input bar keeps its own draft state and
 * reports through one callback, so the caller must treat an empty string as the stop request. The
 * list items pass copy, suggestion and classification events from MessageBubble on to the caller's
 * handlers, which may be null.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ChatMessage
import top.valvarex.timemachine.app.util.TokenManager

/**
 * 深度问询界面组件
 */

// 1. 输入区域
@Composable
fun DeepDialogueInputArea(isGenerating: Boolean, onSendMessage: (String) -> Unit) {
    // The draft survives recomposition through remember. It is cleared only after a successful
    // send, so pressing stop keeps the draft.
    var inputText by remember { mutableStateOf("") }
    Surface(
        modifier = Modifier,
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is disabled while generating, so the draft cannot change until generation
            // ends, and the placeholder switches to the thinking text.
            OutlinedTextField(
                value = inputText,
                onValueChange = { inputText = it },
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                enabled = !isGenerating,
                placeholder = { Text(if (isGenerating) "AI正在思考..." else "输入你想问的问题...") },
                maxLines = 3,
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF2F2F7),
                    unfocusedContainerColor = Color(0xFFF2F2F7),
                    disabledContainerColor = Color(0xFFF2F2F7),
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    disabledBorderColor = Color.Transparent
                )
            )
            // One button has two meanings. While generating, it sends "" as the stop signal.
            // Otherwise it sends the draft only if the draft is not blank, so input such as "   "
            // sends nothing.
            IconButton(
                onClick = {
                    if (isGenerating) {
                        // 停止生成
                        onSendMessage("") // 发送空字符串表示停止
                    } else if (!inputText.isBlank()) {
                        // The callback gets the full draft text before the field is emptied on the
                        // next line.
                        onSendMessage(inputText)
                        inputText = ""
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = when {
                            // The order matches the click branches. Red for stop wins even when
                            // there is draft text. Orange appears only when a click would really
                            // send. Grey matches the disabled state.
                            isGenerating -> Color.Red
                            !inputText.isBlank() -> Color(0xFFFEAE4F)
                            else -> Color.LightGray
                        },
                        shape = CircleShape
                    ),
                enabled = isGenerating || !inputText.isBlank() // 生成中可以点击停止按钮
            ) {
                // The icon and its accessibility label follow the same isGenerating switch as the
                // click action.
                Icon(
                    imageVector = if (isGenerating) Icons.Default.Stop else Icons.Default.Send,
                    contentDescription = if (isGenerating) "停止" else "发送",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}

// 2. 消息气泡区域
fun LazyListScope.deepDialogueItems(
    messages: List<ChatMessage>,
    onSuggestionClick: (String) -> Unit,
    onMessageAction: ((String) -> Unit)?,
    onClassifyClick: ((ASRClassify) -> Unit)?,
    selectedContent: String?
) {
    // For an empty list, one greeting item is added and the function returns early, so neither
    // bubbles nor the bottom spacer are added.
    if (messages.isEmpty()) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The user info flow is collected as state inside the item, so the greeting
                // recomposes when user info arrives. If the user info or username is null, the
                // greeting reads "Hi，" with no name.
                val username = TokenManager.getInstance(LocalContext.current).userInfoFlow.collectAsState().value?.username ?: ""
                Text(
                    text = "Hi，${username}",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(
                    text = "我是拾光记，专业记录家庭生活的美好时光，\n并提供专业的婴幼儿相关的问题咨询😊",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
        }
        return
    }

    // The highlight compares content by equality, so every message whose text equals
    // selectedContent is highlighted, including duplicates.
    items(messages) { message ->
        // The selected (copied) content is highlighted until the selection clears.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .background(if (message.content == selectedContent) Color(0x33FEAE4F) else Color.Transparent)
        ) {
            // onActionClick is always null here. The copy and classify taps use safe calls, so
            // they do nothing when the matching handler is null. Suggestion taps go straight to
            // onSuggestionClick.
            MessageBubble(
                message = message,
                onQuestionClick = { question -> onSuggestionClick(question) },
                onActionClick = null,
                onContentCopy = { content -> onMessageAction?.invoke(content) },
                onClassifySelect = { classify -> onClassifyClick?.invoke(classify) }
            )
        }
    }

    // 列表底部留白
    item {
        // This spacer is the last item, so the final bubble does not sit against the bottom edge
        // of the list.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
