package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped error detail in which every field is nullable and may be missing from the JSON.
 */
data class AsrErrorDetail(
    @SerializedName("formatted_time") val formattedTime: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("display_message") val displayMessage: String? = null
)
