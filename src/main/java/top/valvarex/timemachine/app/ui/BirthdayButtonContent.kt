/*
 * Shows the chosen birthday as Chinese-style year, month and day text followed by a calendar
 * emoji. When no date is set, it shows a prompt in the muted variant colour instead.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 按钮内容的显示（日期文本 + emoji）。
 */
internal class BirthdayButtonContent(private val date: java.util.Date?) {
    @Composable
    fun RowScope.RenderContent() {
        // The colour below uses the same null check, so the prompt text and the muted colour
        // always switch together.
        val text = date?.let { formatBirthdayChinese(it) } ?: "点击选择生日"
        val color: Color = if (date == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = text, color = color)
            Text(text = "📅", fontSize = 20.sp)
        }
    }
}

private fun formatBirthdayChinese(date: java.util.Date): String =
    java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault()).format(date)
