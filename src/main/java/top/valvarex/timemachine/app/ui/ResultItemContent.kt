package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import top.valvarex.timemachine.app.model.ASRResult

/**
 * 条目内容块：渲染 result 列表中的一条结果文本。
 */
internal fun ResultItemContent(listState: MutableState<List<ASRResult>>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val result = listState.value[index]
    val text = "${result.getSpeakerLabel()}：${result.getDisplayText()}"
    Text(
        text = text,
        color = Color(0xFF424242),
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = 26.sp
    )
}
