package top.valvarex.timemachine.app.ui

import androidx.compose.ui.graphics.Color

/**
 * 沟通状态图表中的一个分类：percent 为 0–100，durationText 为格式化后的时长
 */
data class CommunicationItem(
    val type: String,
    val name: String,
    val color: Color,
    val percent: Float,
    val durationText: String
)
