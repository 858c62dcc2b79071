package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 登录/刷新令牌接口返回的令牌信息（expiresIn、refreshExpiresIn 以秒为单位）
 */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("refresh_expires_in") val refreshExpiresIn: Long = 0
)
