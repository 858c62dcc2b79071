package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 单一分类的统计：占比（0–1）与总时长（分钟）
 */
data class StatisticItem(
    @SerializedName("percent") val percent: Float = 0f,
    @SerializedName("total_time") val totalTime: Double = 0.0
)
