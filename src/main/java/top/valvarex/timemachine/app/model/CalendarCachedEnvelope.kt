package top.valvarex.timemachine.app.model

import java.util.Date

/**
 * 日历相关缓存的外层：数据与写入时间
 */
data class CalendarCachedEnvelope<T>(
    val data: T,
    val timestamp: Date
)
