package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Decoration box for a text field. The hint sits under the field and only appears while the text
 * is empty and the field is not focused.
 */
internal class TextRecordFieldContent(
    private val color: Long,
    private val inputText: MutableState<String>,
    private val focusedState: MutableState<Boolean>,
    private val dialogueModeState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.Center) {
            // 只有当文字为空且输入框未获得焦点时，才显示提示
            if (inputText.value.isEmpty() && !focusedState.value) {
                // Dialogue mode selects the dialogue-style hint; otherwise the diary hint is shown.
                Text(
                    text = if (dialogueModeState.value) {
                        "记录亲子有趣对话，AI自动识别角色，形成对话式风格，方便对话输入。\n例如：宝宝说今天学习了英语，妈妈说宝贝真是太棒了。"
                    } else {
                        "用文字记录下今天的心情以及和孩子在一起的美好时光，AI总结标题和标签，并插入到今日卡片中。"
                    },
                    color = Color(color.toULong()),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            // Drawn after the hint so the editable field is layered on top of it.
            innerTextField()
        }
    }
}
