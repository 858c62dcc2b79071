package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 当前登录用户信息
 */
data class UserInfo(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("keywords") val keywords: List<String>? = null
)
