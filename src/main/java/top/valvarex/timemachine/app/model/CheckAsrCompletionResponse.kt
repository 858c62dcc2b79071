package top.valvarex.timemachine.app.model

/**
 * 检查ASR完成状态响应
 */
data class CheckAsrCompletionResponse(
    val code: Int,
    val success: Boolean?,
    val message: String?,
    val data: CheckAsrCompletionData
) {
    /**
     * 兼容两种响应格式：
     * 1. { "code": 200, ... }
     * 2. { "success": true, ... }
     */
    val isSuccess: Boolean
        get() = success ?: (code == 200)
}
