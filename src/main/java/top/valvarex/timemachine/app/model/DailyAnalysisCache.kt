package top.valvarex.timemachine.app.model

import java.util.Date

/**
 * 最新每日分析的本地缓存：保存时间与数据
 */
data class DailyAnalysisCache(
    val savedAt: Date?,
    val data: DailyAnalysisData
)
