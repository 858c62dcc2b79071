/*
 * Turns a date into a cache key string. getCacheKey wraps the date in a DateCacheKey and calls
 * buildKey. buildKey uses the prefix latest_ when the date falls on the current calendar day and
 * data_ otherwise, then adds the date in yyyyMMdd form. Because "today" is read at call time, a
 * key built for the same date changes from latest_ to data_ once that day has passed.
 */
package top.valvarex.timemachine.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 缓存键构建器
 */
object CacheKeyBuilder {

    /**
     * 缓存键密封类，定义所有支持的缓存键类型
     */
    sealed class CacheKey {
        /**
         * 日期类型缓存键
         * @param date 用于构建缓存键的日期
         */
        data class DateCacheKey(val date: Date) : CacheKey() {
            override fun toString(): String = "Date(date=$date)"
        }

        /**
         * 构建缓存键
         * @return 构建的缓存键字符串
         */
        fun buildKey(): String {
            return when (this) {
                is DateCacheKey -> {
                    val today = Calendar.getInstance()
                    val targetDate = Calendar.getInstance()
                    targetDate.time = this.date

                    // Year and day of year must both match, since the same day of year recurs
                    // every year; both Calendars use the device's default time zone.
                    if (today.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)
                    ) {
                        "latest_${formatDateKey(this.date)}"
                    } else {
                        "data_${formatDateKey(this.date)}"
                    }
                }
            }
        }
    }

    /**
     * 使用缓存键构建器构建缓存键
     * @param date 要构建缓存键的日期
     * @return 构建的缓存键字符串
     */

    fun getCacheKey(date: Date): String {
        val dateCacheKey = CacheKey.DateCacheKey(date)
        return dateCacheKey.buildKey()
    }

    /**
     * 格式化日期为缓存键使用的字符串格式
     * @param date 要格式化的日期
     * @return 格式化后的日期字符串 (yyyyMMdd)
     */
    private fun formatDateKey(date: Date): String {
        // Formats in the default time zone, so the date text lines up with the day check in
        // buildKey.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return dateFormat.format(date)
    }
}
