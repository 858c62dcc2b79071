/*
 * Turns Date objects and millisecond timestamps into fixed Chinese-locale text patterns, and
 * parses yyyy-MM-dd strings back into a Date. Each pattern has its own SimpleDateFormat, built
 * lazily on first use with the device time zone read at that moment. Most public functions wrap
 * the value in a Date and delegate to one of these formatters, while formatDuration uses plain
 * integer arithmetic and touches none of them.
 */
package top.valvarex.timemachine.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 时间格式化工具类。
 *
 * 所有日期时间格式均使用设备本地时区（[TimeZone.getDefault]）。
 */
object DateFormatter {
    // 使用简体中文 Locale
    // 使用懒加载，只有在首次使用时才初始化
    private val dateFormat: SimpleDateFormat by lazy {
        // The zone is read once, when this lazy block first runs, so a later change of the device
        // time zone does not reach a formatter that is already built.
        SimpleDateFormat("yyyy-MM-dd", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()  // 使用默认时区
        }
    }

    private val compactDateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    private val timeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()  // 使用默认时区
        }
    }

    private val monthDayFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("M月d日", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    /** 精确到毫秒的时间格式 */
    private val preciseTimeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm:ss.SSS", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    private val yearMonthFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy年M月", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    private val dateTimeFormat: SimpleDateFormat by lazy {
        // Month, day, hour and minute are unpadded, so a time of 9:05 renders as 9:5 and a
        // single-digit day stays one digit.
        SimpleDateFormat("yyyy/M/d H:m", Locale("zh", "CN")).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    /**
     * Goes through formatDate and dateFormat, so it yields only today's local date with no time
     * part.
     */
    fun formatNow(): String = formatDate(Date())

    /** 将 Date 格式化为 yyyy-MM-dd 字符串 */
    fun formatDate(date: Date): String = dateFormat.format(date)

    /** 将毫秒时长格式化为 MM:SS 或 H:MM:SS */
    fun formatDuration(millis: Long): String {
        // Integer division drops the sub-second remainder, so 999 ms gives 00:00.
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        // Example: 3725000 ms gives 3725 s, which is hours 1, minutes 2 and seconds 5, so the
        // result is 1:02:05; 65000 ms has no hours and gives 01:05.
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    /** 将毫秒时间戳格式化为 HH:mm 时间 */
    fun formatTimeOfDay(millis: Long): String = timeFormat.format(Date(millis))

    /** 基于本地系统时区，将时间戳格式化为 yyyy/M/d H:m */
    fun formatDateTime(millis: Long): String = dateTimeFormat.format(Date(millis))

    /** 将毫秒时间戳格式化为 M月d日 日期 */
    fun formatMonthDay(millis: Long): String = monthDayFormat.format(Date(millis))

    /**
     * 按 yyyy-MM-dd 格式解析日期字符串
     * @param dateString 格式为 "yyyy-MM-dd" 的日期字符串
     * @return 解析得到的日期，如果解析失败返回 null
     */
    fun parseDate(dateString: String): Date? {
        return try {
            // SimpleDateFormat is lenient by default and reads only the leading text it needs, so
            // a month of 13 rolls into the next year and trailing characters are ignored instead
            // of failing.
            dateFormat.parse(dateString)
        } catch (e: Exception) {
            // A malformed string makes parse throw a ParseException, which ends up here as null.
            null
        }
    }
}
