/*
 * Carries the body for a generation call: children info, dataset ids and the query are required,
 * while session id, intent, context and user id default to null; each property maps to a
 * snake_case JSON key.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

data class LLMGenerationRequest(
    @SerializedName("children_info") val childrenInfo: List<ChildInfoForAPI>,
    @SerializedName("dataset_ids") val datasetIds: List<String>,
    @SerializedName("query") val query: String,
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("intent") val intent: String? = null,
    @SerializedName("context") val context: String? = null,
    @SerializedName("userid") val userid: Int? = null // 用户ID
)
