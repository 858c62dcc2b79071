/*
 * Draws one tappable, pill-shaped tag chip in a lazy grid for one child. The tag at the given
 * index is selected when the child's focusTags contains it, and that choice sets the colors. A tap
 * runs a ToggleSelectionAction that reports an updated child through onChange.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemberChipItemContent(
    private val items: List<String>,
    private val child: ChildInfo,
    private val onChange: (ChildInfo) -> Unit
) {
    @Composable
    fun LazyGridItemScope.renderMemberChip(index: Int) {
        val tag = items[index]
        // Selection comes from the child held at construction, so the chip shows a changed tag set
        // only after it is rebuilt with the updated child.
        val on = child.focusTags.contains(tag)
        Box(
            Modifier
                .clip(CircleShape)
                .background(if (on) Color(0xFF6699FF) else Color(0xFFF2F2F7))
                .clickable(onClick = ToggleSelectionAction(child, on, tag, onChange))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                tag,
                color = if (on) Color.White else Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
