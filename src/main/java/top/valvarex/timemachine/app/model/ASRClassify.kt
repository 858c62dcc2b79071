package top.valvarex.timemachine.app.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import top.valvarex.timemachine.app.util.DurationFormatter

/**
 * ASR数据分类实体类
 */
data class ASRClassify(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("start_time") val startTime: Long = 0, // 时间戳
    @SerializedName("SL") val sl: Int = 0,
    @SerializedName("EL") val el: Int = 0,
    @SerializedName("st") val st: Int = 0, // 开始时间偏移
    @SerializedName("et") val et: Int = 0, // 结束时间偏移
    @SerializedName("PRR") val prr: String? = null,
    @SerializedName("PRS") val prs: String? = "N/A", // 父级分数，可能为N/A
    @SerializedName("CRR") val crr: String? = null,
    @SerializedName("CRS") val crs: String? = "N/A", // 子级分数，可能为N/A
    @SerializedName("SMR") var smr: String = "", // 场景摘要描述
    @SerializedName("TYPE") val type: String = "D", // 类型，默认为D
    @SerializedName("FMT") var fmt: String = "m4a", // 音频文件格式
    @JsonAdapter(UserTagAdapter::class) @SerializedName("USER_TAG") var userTag: List<String>? = null, // 用户标签列表
    @SerializedName("SEGMENT_TAG") val segmentTag: String? = null,
    @SerializedName("is_deleted") var isDeleted: Int = 0, // 删除状态：0 未删除，1 已删除，2 收藏
    @SerializedName("note") var note: String? = null, // 备注
    @SerializedName("image") var image: List<String>? = null, // 图片数据（后端字段名为image）
    @SerializedName("chat") var chat: List<String>? = null, // 聊天数据（后端字段名为chat）
    @SerializedName("KEY_WORDS") var keyWords: List<String>? = null, // 关键词列表
    @SerializedName("SENSITIVE_PERIODS") var sensitivePeriods: List<String>? = null, // 敏感时间段列表
    @SerializedName("detail") var detail: String? = null, // 详细内容（后端字段名为detail）
    @SerializedName("is_favorite") val isFavoriteLegacy: Boolean = false // 收藏状态（兼容字段）
) {
    /**
     * 获取格式化的时间字符串
     */
    fun getFormattedTime(): String {
        // Date takes epoch milliseconds, so st is added as a millisecond offset to startTime; for
        // example, startTime 1,000,000 plus st 5,000 gives 1,005,000.
        val date = Date(startTime + st)
        // 使用北京时间
        val format = SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.getDefault())
        // A fixed zone makes the text the same on every device, whatever its own time zone; a new
        // formatter is built on each call.
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return format.format(date)
    }
    
    /**
     * 获取录音时长
     */
    fun getDuration(): String {
        // The length is et minus st, so st 2,000 and et 9,000 give 7,000; if et is less than st, a
        // negative value is passed on.
        return DurationFormatter.formatDuration(et - st)
    }
    
    /**
     * 获取类型显示文本（用于卡片）
     */
    fun getTypeLabel(): String {
        // Several codes share one label; any code not listed, including different case, gives
        // "未知类型".
        return when (type) {
            "D" -> "沟通起点"
            "P+" -> "成长乐章"
            "P-" -> "孩子的光"
            "C+" -> "成长乐章"
            "C-" -> "领航时刻"
            "A" -> "成长乐章"
            "B" -> "孩子的光"
            "C" -> "领航时刻"
            "-" -> "记录一下"
            "*" -> "全部"
            else -> "未知类型"
        }
    }
    
    /**
     * 获取格式化的子级分数
     */
    fun getChildScore(): String {
        // Both null and "N/A" mean no score; an empty string still gets the "分" suffix.
        return if (crs != "N/A" && crs != null) {
            "${crs}分"
        } else {
            "无评分"
        }
    }
    
    /**
     * 获取格式化的父级分数
     */
    fun getParentScore(): String {
        return if (prs != "N/A" && prs != null) {
            "${prs}分"
        } else {
            "无评分"
        }
    }
    
    /**
     * 检查是否已收藏
     */
    fun isFavorited(): Boolean {
        // Only isDeleted equal to 2 counts here; isFavoriteLegacy is never read.
        return isDeleted == 2
    }
    
    /**
     * 获取收藏状态的布尔值
     */
    val isFavorite: Boolean
        get() = isDeleted == 2
    
    /**
     * 判断是否已删除
     */
    val isDeletedStatus: Boolean
        get() = isDeleted == 1
    
    /**
     * 检查是否未删除
     */
    val isNormal: Boolean
        get() = isDeleted == 0
    
    /**
     * 获取场景摘要描述
     */
    fun getSceneDescription(): String {
        // Only an empty string falls back; whitespace-only text is returned as it is.
        return if (smr.isEmpty()) {
            "暂无场景描述"
        } else {
            smr
        }
    }
    
    /**
     * 判断是否有用户标签
     */
    val hasUserTag: Boolean
        get() = !userTag.isNullOrEmpty()
}
