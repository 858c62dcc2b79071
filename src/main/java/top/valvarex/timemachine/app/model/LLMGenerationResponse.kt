/*
 * Describes the reply to a generation request and decodes its optional time range. Gson reads the
 * outer fields by their snake_case keys. When it reaches time_range, the JsonAdapter on TimeRange
 * sends that object to TimeRangeDeserializer, which turns numeric or string start and end values
 * into strings and keeps the description. Every field except success and message is nullable.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

data class LLMGenerationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("time_range") val timeRange: TimeRange? = null,
    @SerializedName("generated_answer") val generatedAnswer: String? = null,
    @SerializedName("disclaimer") val disclaimer: String? = null,
    @SerializedName("segment_ids") val segmentIds: List<String>? = null,
    @SerializedName("recommended_questions") val recommendedQuestions: List<String>? = null,
    @SerializedName("reference_info") val referenceInfo: List<Map<String, String>>? = null,
    @SerializedName("session_id") val sessionId: String? = null
) {
    // 时间范围（可选），使用自定义反序列化器以兼容 start_time/end_time 的不同类型
    @JsonAdapter(TimeRangeDeserializer::class)
    data class TimeRange(
        @SerializedName("start_time") val startTime: String? = null,
        @SerializedName("end_time") val endTime: String? = null,
        @SerializedName("time_description") val timeDescription: String? = null
    )

    /**
     * 自定义反序列化：兼容服务端返回的 start_time/end_time 既可能是数字也可能是字符串。
     */
    class TimeRangeDeserializer : JsonDeserializer<TimeRange> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TimeRange {
            // Anything that is not a JSON object gives a TimeRange with all three fields null
            // instead of an error.
            if (json == null || !json.isJsonObject) return TimeRange()
            val obj = json.asJsonObject
            val start = if (obj.has("start_time")) {
                val el = obj.get("start_time")
                when {
                    el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString
                    // Numbers are read as Long, so 1700000000 becomes "1700000000" and 12.7 is
                    // truncated to "12". Booleans, objects, arrays and JSON null all give null.
                    el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asLong.toString()
                    else -> null
                }
            } else null
            // Same rules as start_time: a string is kept, a number becomes its Long text, and
            // anything else gives null.
            val end = if (obj.has("end_time")) {
                val el = obj.get("end_time")
                when {
                    el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString
                    el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asLong.toString()
                    else -> null
                }
            } else null
            val desc = if (obj.has("time_description")) {
                // takeIf drops an explicit JSON null, which would otherwise throw on asString. A
                // number or boolean comes back as its text.
                obj.get("time_description")?.takeIf { !it.isJsonNull }?.asString
            } else null
            return TimeRange(start, end, desc)
        }
    }
}
