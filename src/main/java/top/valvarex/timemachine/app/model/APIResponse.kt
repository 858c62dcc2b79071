package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * API 统一响应模型
 */
data class APIResponse<T>(
    @SerializedName("code") val code: Int = 200,
    @SerializedName("success") val success: Boolean? = true,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T
)
