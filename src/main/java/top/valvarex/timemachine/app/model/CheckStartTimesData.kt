package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 检查起始时间响应的data字段
 */
data class CheckStartTimesData(
    @SerializedName("start_times")
    val startTimes: List<Long>? = null, // 时间戳列表（可能不存在）
    
    @SerializedName("total_count")
    val totalCount: Int? = 0, // 总数量
    
    @SerializedName("existing_count")
    val existingCount: Int? = 0, // 已存在数量
    
    @SerializedName("missing_count")
    val missingCount: Int? = 0, // 缺失数量
    
    @SerializedName("existing")
    val existing: List<Long>? = null // 已存在的时间戳列表
)
