package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 每日分析中各分类（A–D）的分析内容
 */
data class DailyAnalyzeDetails(
    @SerializedName("A") val categoryA: CategoryAnalysis? = null,
    @SerializedName("B") val categoryB: CategoryAnalysis? = null,
    @SerializedName("C") val categoryC: CategoryAnalysis? = null,
    @SerializedName("D") val categoryD: CategoryAnalysis? = null
)

/**
 * 单一分类的分析：总结、关注要点与示例
 */
data class CategoryAnalysis(
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("key_points_of_focus") val keyPointsOfFocus: List<String>? = null,
    @SerializedName("example") val example: Example? = null
)
