package top.valvarex.timemachine.app.model

/**
 * 成长亮点（已按出现次数排序展开为词列表）
 */
data class ProcessedGrowthHighlight(
    val sensitivePeriods: List<String> = emptyList(),
    val highFrequencyWords: List<String> = emptyList()
)
