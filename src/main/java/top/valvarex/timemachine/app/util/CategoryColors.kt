/*
 * Maps a category letter to a fixed color: A, B and C each have their own, and any other string, D
 * included, gets the fourth.
 */
package top.valvarex.timemachine.app.util

import androidx.compose.ui.graphics.Color

/**
 * 沟通分类（A–D）在图表与标签中的颜色
 */
object CategoryColors {
    fun colorFor(type: String): Color = when (type) {
        "A" -> Color(0xFFFEAE4F)
        "B" -> Color(0xFF7ED6A5)
        "C" -> Color(0xFF985EFF)
        else -> Color(0xFF6FB7FF)
    }
}
