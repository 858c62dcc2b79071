/*
 * Renders a list of ASR classification records as a column of text rows inside a lazy list item.
 * The class holds a State of the list, and its render extension reads state.value, so the item
 * recomposes when the list changes, then passes the list to a private row builder.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * Constructor-injects state for item rendering.
 */
class AsrClassifyItemContent(
    private val state: State<List<ASRClassify>>
) {
    /**
     * Renders ASR classifications as an item.
     */
    @Composable
    fun LazyItemScope.render() {
        renderClassifyRows(state.value)
    }
}

/** 每条记录一行：类型与时间、场景摘要。 */
@Composable
private fun renderClassifyRows(items: List<ASRClassify>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // An empty list leaves the column empty; each row joins the type label and the time with a
        // middle dot, then the scene description, clipped to two lines.
        items.forEach { classify ->
            Text(
                text = "${classify.getTypeLabel()} · ${classify.getFormattedTime()}  ${classify.getSceneDescription()}",
                color = Color(0xFF424242),
                fontSize = 14.sp,
                maxLines = 2
            )
        }
    }
}
