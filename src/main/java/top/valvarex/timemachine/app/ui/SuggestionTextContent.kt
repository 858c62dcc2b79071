/*
 * Shows one suggestion string, picked from the list by a fixed index, as a single dimmed line.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Content lambda for rendering suggestion text.
 */
class SuggestionTextContent(
    private val items: List<String>,
    private val index: Int
) {
    /**
     * Renders the suggestion text.
     */
    @Composable
    fun render() {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException during
        // composition.
        val text = items[index]
        
        // Text longer than one line ends in an ellipsis, and the colour is the theme's onSurface
        // at 60% alpha.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 14.sp,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
