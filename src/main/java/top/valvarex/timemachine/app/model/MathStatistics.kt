/*
 * Holds statistics read from JSON: total time, a positive index, parent and child average scores,
 * and four StatisticItem groups under keys A to D. When built in code, these default to zero or
 * StatisticItem().
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

data class MathStatistics(
    @SerializedName("total_time") val totalTime: Double = 0.0,
    @SerializedName("positive_index") val positiveIndex: Int = 0,
    @SerializedName("parent_avg_score") val parentAvgScore: Double = 0.0,
    @SerializedName("child_avg_score") val childAvgScore: Double = 0.0,

    @SerializedName("A") val categoryA: StatisticItem = StatisticItem(),
    @SerializedName("B") val categoryB: StatisticItem = StatisticItem(),
    @SerializedName("C") val categoryC: StatisticItem = StatisticItem(),
    @SerializedName("D") val categoryD: StatisticItem = StatisticItem()
)
