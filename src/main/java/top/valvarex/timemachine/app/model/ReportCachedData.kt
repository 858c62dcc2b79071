package top.valvarex.timemachine.app.model

import java.util.Date

/**
 * 按日期缓存的报告内容
 */
data class ReportCachedData(
    val date: Date,
    val data: ASRDailyContent,
    val cachedAt: Date,
    val version: Int
)
