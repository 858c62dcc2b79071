/*
 * Models one classified recording entry as Gson reads it. It has display helpers for the entry's
 * time, duration, type label, scores, summary and status. Suspend extensions parse its detail text
 * into ASRResult rows and push single-field edits to the server. isDeleted holds three states (0
 * normal, 1 deleted, 2 favorite), and several accessors read it. Every sync extension builds a
 * one-entry map and sends it through syncToServer, which checks the entry's userId against the
 * current family id before calling ApiConfig and turning the app's result type into Kotlin's
 * Result.
 */
package top.valvarex.timemachine.app.model

import android.content.Context
import android.util.Log
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.util.ApiConfig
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
        // startTime and the st offset are added as milliseconds, since Date takes milliseconds;
        // startTime 1_000_000 with st 5000 gives 1_005_000.
        val date = Date(startTime + st)
        // 使用北京时间
        val format = SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.getDefault())
        // The zone is fixed, so the text does not depend on the device zone. A new formatter is
        // made on every call, so no SimpleDateFormat instance is shared between threads.
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return format.format(date)
    }
    
    /**
     * 获取录音时长
     */
    fun getDuration(): String {
        // The duration is the gap between the two offsets; st 2000 and et 65000 pass 63000 to the
        // formatter.
        return DurationFormatter.formatDuration(et - st)
    }
    
    /**
     * 获取类型显示文本（用于卡片）
     */
    fun getTypeLabel(): String {
        // Several codes share a label, for example "P+", "C+" and "A" all give "成长乐章". Any code
        // not listed falls to "未知类型".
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
        // Both null and the "N/A" default give "无评分". Any other value gets the suffix as is, so
        // "85" becomes "85分".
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
        // Only isDeleted is checked here; isFavoriteLegacy is not read by this method or by
        // isFavorite.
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
        // smr is non-null, so only the empty string gets the placeholder; a whitespace-only
        // summary is returned unchanged.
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

/**
 * 解析音频详情
 */
suspend fun ASRClassify.parseAudioDetails(): List<ASRResult> = withContext(Dispatchers.Default) {
    // The parsing runs on the Default dispatcher, and a null or empty detail gives an empty list.
    if (detail.isNullOrEmpty()) return@withContext emptyList()

    // Each non-blank line is split on "::", and lines that do not fit the format are dropped by
    // mapNotNull.
    detail!!.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val parts = line.split("::")
            // A "txt" entry uses speaker::text with no timing, so both times are 0 and any parts
            // after the second are ignored. A "txt" line with fewer than two parts falls to the
            // timed branch, where it is dropped for having fewer than four.
            if (fmt == "txt" && parts.size >= 2) {
                ASRResult(
                    id = id,
                    userId = userId,
                    startTime = startTime,
                    speaker = parts[0],
                    stMs = 0,
                    etMs = 0,
                    text = parts[1],
                    isDeleted = isDeleted
                )
            } else {
                // Timed lines are start::end::speaker::text; "1200::3400::A::hi" gives stMs 1200,
                // etMs 3400, speaker "A" and text "hi".
                if (parts.size < 4) return@mapNotNull null
                // A start or end time that is not an integer drops the whole line rather than
                // defaulting it.
                val stMs = parts[0].toIntOrNull() ?: return@mapNotNull null
                val etMs = parts[1].toIntOrNull() ?: return@mapNotNull null

                ASRResult(
                    id = id,
                    userId = userId,
                    startTime = startTime,
                    speaker = parts[2],
                    stMs = stMs,
                    etMs = etMs,
                    text = parts[3],
                    isDeleted = isDeleted
                )
            }
        }
        .toList()
}

/**
 * 同步收藏状态到服务端（带 familyId 校验）
 * @param isFavorite true=收藏(is_deleted=2), false=取消收藏(is_deleted=0)
 */
suspend fun ASRClassify.syncClassifyFavoriteAsync(
    context: Context,
    isFavorite: Boolean
): Result<Boolean> {
    Log.d("ASRClassify", "syncClassifyFavoriteAsync 开始 - id: $id, isFavorite: $isFavorite")
    
    val oldIsDeleted = this.isDeleted
    // The local field changes before the server call and is not put back on failure; oldIsDeleted
    // is only logged.
    this.isDeleted = if (isFavorite) 2 else 0
    Log.d("ASRClassify", "syncClassifyFavoriteAsync - id: $id, isFavorite: $isFavorite, isDeleted: $oldIsDeleted -> ${this.isDeleted}")

    // 检查用户是否切换
    val updates = mapOf("is_deleted" to this.isDeleted)
    // syncToServer may refuse without any network call when the family check fails, and that
    // failure is passed on here.
    val response = this.syncToServer(context, updates)

    return if (response.isSuccess) {
        Log.i("ASRClassify", "✅ syncClassifyFavoriteAsync 成功 - id: $id, isFavorite: $isFavorite, isDeleted: ${this.isDeleted}")
        Result.success(true)
    } else {
        val error = response.exceptionOrNull()
        Log.e("ASRClassify", "❌ syncClassifyFavoriteAsync 失败 - id: $id, isFavorite: $isFavorite, isDeleted: ${this.isDeleted}, 错误: ${error?.message ?: "Unknown error"}", error)
        // A failure without an exception is replaced by a generic one, so callers always get a
        // non-null error.
        Result.failure(error ?: Exception("Unknown error"))
    }
}

/**
 * 同步字段到服务端
 */
suspend fun ASRClassify.syncToServer(
    context: Context,
    updates: Map<String, Any?>
): Result<Unit> {
    Log.d("ASRClassify", "syncToServer 开始 - id: $id, fields: $updates")
    
    // 检查用户是否切换
    val currentFamilyId =
        top.valvarex.timemachine.app.util.FamilyMemberManager.getInstance(context).getCurrentFamilyId()
    Log.d("ASRClassify", "syncToServer - userId: $userId, familyId: $currentFamilyId")
    // An entry whose userId differs from the current family id is never sent; the caller gets a
    // failure carrying the message "请录制音频".
    if (userId != currentFamilyId) {
        Log.w("ASRClassify", "跳过同步：userId($userId) 与 familyId($currentFamilyId) 不一致")
        return Result.failure(Exception("请录制音频"))
    }

    Log.d("ASRClassify", "syncToServer - 调用 updateASRClassifyFieldsAsync, id: $id, fields: $updates")
    // ApiConfig returns the app's own Result type, not Kotlin's, so the when below maps Success to
    // success(Unit) and Failure to a new Exception holding its message.
    val response = ApiConfig.updateASRClassifyFieldsAsync(
        id = id,
        fields = updates,
        context = context
    )

    return when (response) {
        is top.valvarex.timemachine.app.util.Result.Success -> {
            Log.i("ASRClassify", "✅ 成功同步字段到服务端 - id: $id, fields: ${updates.keys.joinToString(", ")}")
            Result.success(Unit)
        }
        is top.valvarex.timemachine.app.util.Result.Failure -> {
            val errorMsg = "同步字段到服务端失败 - id: $id, fields: ${updates.keys.joinToString(", ")}, 错误信息: ${response.message}"
            Log.e("ASRClassify", "❌ $errorMsg")
            Result.failure(Exception(response.message))
        }
    }
}

/**
 * 同步关键词到服务端（带 familyId 校验）
 */
suspend fun ASRClassify.syncKeywordsToServer(
    context: Context,
    keywords: List<String>
): Result<Boolean> {
    // The local list is replaced before syncing and stays replaced even when the sync fails.
    this.keyWords = keywords

    // 检查用户是否切换
    val updates = mapOf("KEY_WORDS" to keywords)
    val response = this.syncToServer(context, updates)

    return if (response.isSuccess) {
        Result.success(true)
    } else {
        val error = response.exceptionOrNull()
        Result.failure(error ?: Exception("Unknown error"))
    }
}

/**
 * 同步备注到服务端（带 familyId 校验）
 */
suspend fun ASRClassify.syncNoteToServer(context: Context): Result<Unit> {
    // 检查用户是否切换
    val updates = mapOf("note" to (note ?: ""))
    // A null note is sent as an empty string, so the server field is overwritten rather than
    // skipped.
    return this.syncToServer(context, updates)
}

/**
 * 同步聊天消息列表到服务端
 */
suspend fun ASRClassify.syncChatToServer(context: Context): Result<Unit> {
    // A null chat list is sent as an empty list; image at 319 is handled the same way.
    val updates = mapOf("chat" to (chat ?: emptyList<String>()))
    return this.syncToServer(context, updates)
}

/**
 * 同步详情到服务端
 */
suspend fun ASRClassify.syncDetailToServer(context: Context): Result<Unit> {
    // A null detail is sent as an empty string, matching the note handling.
    val updates = mapOf("detail" to (detail ?: ""))
    return this.syncToServer(context, updates)
}

/**
 * 同步图片列表到服务端
 */
suspend fun ASRClassify.syncImageToServer(context: Context): Result<Unit> {
    val updates = mapOf("image" to (image ?: emptyList<String>()))
    return this.syncToServer(context, updates)
}

/**
 * 同步删除标记到服务端
 */
suspend fun ASRClassify.syncDeleteToServer(context: Context): Result<Unit> {
    // Only the server gets is_deleted 1; the local isDeleted is left unchanged, unlike the
    // favorite sync, which sets it first.
    val updates = mapOf("is_deleted" to 1)
    return this.syncToServer(context, updates)
}
