package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 检查ASR完成状态响应的data字段
 */
data class CheckAsrCompletionData(
    @SerializedName("completed_count")
    val completedCount: Int? = 0,
    
    @SerializedName("pending_count")
    val pendingCount: Int? = 0,
    
    @SerializedName("all_completed")
    val allCompleted: Boolean = false,
    
    @SerializedName("has_errors")
    val hasErrors: Boolean = false,
    
    @SerializedName("errors")
    val errors: List<AsrErrorDetail>? = null
)
