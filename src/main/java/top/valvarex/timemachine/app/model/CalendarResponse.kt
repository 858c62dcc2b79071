/*
 * Gson model of the calendar reply: the timestamps of times that have records, together with a
 * status code, a success flag and a message.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * 日历接口响应：有数据的起始时间戳列表
 */
data class CalendarResponse(
    @SerializedName("code") val code: Int = 200,
    @SerializedName("success") val success: Boolean? = true,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: CalendarData = CalendarData()
) {
    data class CalendarData(
        @SerializedName("start_times") val startTimes: List<Long> = emptyList()
    )
}
