/*
 * Holds an optional id and an optional suggestion, both mapped from JSON by Gson.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

data class Example(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("suggestion")
    val suggestion: String? = null
)
