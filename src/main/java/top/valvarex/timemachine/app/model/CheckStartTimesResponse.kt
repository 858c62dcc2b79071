package top.valvarex.timemachine.app.model

/**
 * 检查起始时间响应
 */
data class CheckStartTimesResponse(
    val code: Int,
    val success: Boolean?,
    val message: String?,
    val data: CheckStartTimesData
) {
    /**
     * 兼容两种响应格式：
     * 1. { "code": 200, ... }
     * 2. { "success": true, ... }
     */
    val isSuccess: Boolean
        get() = success ?: (code == 200)
}
