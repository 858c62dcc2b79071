package top.valvarex.timemachine.app.model

/**
 * ASR每日内容响应数据
 */
data class ASRDailyContent(
    val mathStatistics: MathStatistics,
    val growthHighlight: ProcessedGrowthHighlight,
    val dailyAnalyzeDetails: DailyAnalyzeDetails?,
    val date: String? = null  // 当前数据对应的日期
)
