package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 发送给生成接口的孩子信息
 */
data class ChildInfoForAPI(
    @SerializedName("age") val age: Int? = null,
    @SerializedName("attention") val attention: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("name") val name: String? = null
)
