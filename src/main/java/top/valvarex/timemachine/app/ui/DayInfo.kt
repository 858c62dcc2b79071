package top.valvarex.timemachine.app.ui

import java.util.Date

/**
 * 单个日期信息。
 */
data class DayInfo(
    val day: Int,
    val date: Date,
    val startOfDayTimestamp: Long
)
