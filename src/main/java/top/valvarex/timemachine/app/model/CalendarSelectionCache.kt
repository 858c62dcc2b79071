package top.valvarex.timemachine.app.model

/**
 * 日历选择缓存（CalendarSelectionCacheTypeToken 的类型参数；代码中没有读写它的字段）
 */
class CalendarSelectionCache
