package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 每日分析接口的 data 字段
 */
data class DailyAnalysisData(
    @SerializedName("date") val date: String? = null,
    @SerializedName("math_statistics") val mathStatistics: MathStatistics? = null,
    @SerializedName("growth_highlight") val growthHighlight: GrowthHighlight? = null,
    @SerializedName("daily_analyze_details") val dailyAnalyzeDetails: DailyAnalyzeDetails? = null
) {
    /** 成长亮点原始数据：每个 map 为 词 -> 次数 */
    data class GrowthHighlight(
        @SerializedName("sensitive_periods") val sensitivePeriods: List<Map<String, Double>>? = null,
        @SerializedName("high_frequency_words") val highFrequencyWords: List<Map<String, Double>>? = null
    )
}

/**
 * 每日分析接口响应
 */
data class DailyAnalysisResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: DailyAnalysisData? = null
)
