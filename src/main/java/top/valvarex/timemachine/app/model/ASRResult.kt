/*
 * Gson-mapped ASR transcript segment. Its helpers split text at the last "|" into a prefix and a
 * display part and rebuild it, derive a duration, an mm:ss clock and GMT+8 times from startTime
 * plus the stMs/etMs offsets, and map isDeleted 0, 1, 2 to normal, deleted, favorited.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName
import top.valvarex.timemachine.app.util.DurationFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ASR结果详情项
 */
data class ASRResult(
    @SerializedName("id")
    val id: Int = 0,  // 主键ID
    
    @SerializedName("user_id")
    val userId: Int,
    
    @SerializedName("start_time")
    val startTime: Long,
    
    @SerializedName("speaker")
    val speaker: String,    //角色分离
    
    @SerializedName("st_ms")
    val stMs: Int,
    
    @SerializedName("et_ms")
    val etMs: Int,
    
    @SerializedName("text")
    val text: String,
    
    @SerializedName("is_deleted")
    val isDeleted: Int = 0
) {
    /**
     * 提取text中最后一个"|"之前的部分，不含"|"时返回null
     */
    fun getTextPrefix(): String? {
        // Text without "|" has no prefix. "a|b|c" gives "a|b", which is everything before the last
        // "|" (the display text follows it).
        return if (text.contains("|")) {
            val parts = text.split("|")
            // 返回除最后一个部分外的所有内容
            parts.dropLast(1).joinToString("|")
        } else null
    }
    
    /**
     * 获取显示给用户的文本内容（最后一个"|"后的部分）
     */
    fun getDisplayText(): String {
        // Text without "|" comes back whole, and "a|" gives an empty display text.
        val parts = text.split("|")
        return parts.lastOrNull() ?: "..."
    }
    
    /**
     * 重建完整的text字段（prefix + 新的displayText）
     */
    fun buildFullText(newDisplayText: String): String {
        // Round-trips with getDisplayText, so "a|b|c" with "x" yields "a|b|x"; text without "|" is
        // replaced entirely.
        val prefix = getTextPrefix()
        return if (prefix != null) {
            "$prefix|$newDisplayText"
        } else {
            newDisplayText
        }
    }
    
    /**
     * 计算持续时间并格式化
     */
    fun getDuration(): String {
        // For example, stMs 1500 and etMs 4000 give 2500 ms, which is passed unchanged to
        // DurationFormatter.
        val durationMs = etMs - stMs
        return DurationFormatter.formatDuration(durationMs)
    }
    
    /**
     * 格式化开始时间（返回分:秒格式）
     */
    fun getFormattedStartTime(): String {
        // Integer division truncates, so stMs 125999 gives 125 s, which is 2 minutes 5 seconds,
        // shown as "02:05".
        val totalSeconds = stMs / 1000
        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }
    
    /**
     * 格式化开始时间为中文格式（yyyy年M月d日 HH:mm:ss，东八区）
     * 根据 start_time（时间戳） + st_ms（毫秒） 计算
     */
    fun getFormattedTime(): String {
        // startTime is used as epoch milliseconds, with the segment offset stMs added to place its
        // real start.
        val totalMs = startTime + stMs
        val date = Date(totalMs)
        // Built on every call, so no formatter instance is shared; the fixed zone keeps output
        // independent of the device zone, while the locale follows the device.
        val sdf = SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai") // GMT+8
        return sdf.format(date)
    }
    
    /**
     * 格式化结束时间（返回HH:mm:ss.SSS格式）
     */
    fun getFormattedEndTime(): String {
        // Same base as getFormattedTime but with etMs, at millisecond precision and without the
        // date.
        val totalMs = startTime + etMs
        val date = Date(totalMs)
        val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai") // GMT+8
        return sdf.format(date)
    }
    
    /**
     * 获取说话者标签（美化显示）
     */
    fun getSpeakerLabel(): String {
        // Order matters: "speaker-1" becomes "角色1" before the underscore rule is tried, and "A_B"
        // keeps only "A".
        return when {
            speaker.startsWith("speaker-") -> speaker.replace("speaker-", "角色")
            speaker.contains("_") -> speaker.split("_").firstOrNull() ?: speaker
            else -> speaker
        }
    }
    
    /**
     * 是否被删除(使用新的is_deleted值)
     */
    fun isDeletedStatus(): Boolean = isDeleted == 1
    
    /**
     * 是否为收藏
     */
    fun isFavorited(): Boolean = isDeleted == 2
    
    /**
     * 是否为正常内容
     */
    fun isNormal(): Boolean = isDeleted == 0
}
