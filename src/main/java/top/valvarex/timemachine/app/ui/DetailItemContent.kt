package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * 条目内容块：渲染 detail 文本（"::" 换成全角冒号）。
 */
internal fun DetailItemContent(classify: ASRClassify): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = classify.detail!!.replace("::", "："),
        color = Color(0xFF424242),
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth(),
        lineHeight = 26.sp
    )
}
