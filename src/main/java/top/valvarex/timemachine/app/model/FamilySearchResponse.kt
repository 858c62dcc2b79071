/*
 * Wraps a family search reply: a status code defaulting to 200, a success flag defaulting to true,
 * an optional message and a nullable list of families.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

data class FamilySearchResponse(
    @SerializedName("code")
    val code: Int = 200,
    @SerializedName("success")
    val success: Boolean? = true,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: List<FamilyInfo>? = null,

)
