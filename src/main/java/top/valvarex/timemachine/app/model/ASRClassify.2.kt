package top.valvarex.timemachine.app.model

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.valvarex.timemachine.app.util.ApiConfig

/**
 * 解析音频详情
 */
suspend fun ASRClassify.parseAudioDetails(): List<ASRResult> = withContext(Dispatchers.Default) {
    // Null or empty detail gives an empty list without parsing.
    if (detail.isNullOrEmpty()) return@withContext emptyList()

    detail!!.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val parts = line.split("::")
            // txt lines are "speaker::content" with zero timings; text after a second "::" is
            // lost.
            if (fmt == "txt" && parts.size >= 2) {
                ASRResult(
                    id = id,
                    userId = userId,
                    startTime = startTime,
                    spId = parts[0],
                    stMs = 0,
                    etMs = 0,
                    content = parts[1],
                    isDeleted = isDeleted
                )
            } else {
                // Non-txt lines must read "st::et::speaker::content", e.g. "1200::3400::S1::hi"
                // gives 1200 to 3400 ms. Shorter lines, short txt lines and non-integer times are
                // dropped.
                if (parts.size < 4) return@mapNotNull null
                val stMs = parts[0].toIntOrNull() ?: return@mapNotNull null
                val etMs = parts[1].toIntOrNull() ?: return@mapNotNull null

                ASRResult(
                    id = id,
                    userId = userId,
                    startTime = startTime,
                    spId = parts[2],
                    stMs = stMs,
                    etMs = etMs,
                    content = parts[3],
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
    // The local flag changes before the request and stays changed if it fails; oldIsDeleted is
    // only logged.
    this.isDeleted = if (isFavorite) 2 else 0
    Log.d("ASRClassify", "syncClassifyFavoriteAsync - id: $id, isFavorite: $isFavorite, isDeleted: $oldIsDeleted -> ${this.isDeleted}")

    // 检查用户是否切换
    val updates = mapOf("is_deleted" to this.isDeleted)
    val response = this.syncToServer(context, updates)

    return if (response.isSuccess) {
        Log.i("ASRClassify", "✅ syncClassifyFavoriteAsync 成功 - id: $id, isFavorite: $isFavorite, isDeleted: ${this.isDeleted}")
        Result.success(true)
    } else {
        val error = response.exceptionOrNull()
        Log.e("ASRClassify", "❌ syncClassifyFavoriteAsync 失败 - id: $id, isFavorite: $isFavorite, isDeleted: ${this.isDeleted}, 错误: ${error?.message ?: "Unknown error"}", error)
        // A fallback exception ensures a failure always carries a throwable.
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
    // Only records whose userId equals the current family id are synced; otherwise it fails
    // without calling the API.
    if (userId != currentFamilyId) {
        Log.w("ASRClassify", "跳过同步：userId($userId) 与 familyId($currentFamilyId) 不一致")
        return Result.failure(Exception("请录制音频"))
    }

    Log.d("ASRClassify", "syncToServer - 调用 updateASRClassifyFieldsAsync, id: $id, fields: $updates")
    val response = ApiConfig.updateASRClassifyFieldsAsync(
        id = id,
        fields = updates,
        context = context
    )

    // Converts the app's Result type; a failure keeps only the message text.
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
    // Local keywords are replaced before syncing and kept even if the sync fails.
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
    // A null note is sent as an empty string, not null.
    return this.syncToServer(context, updates)
}

/**
 * 同步聊天消息列表到服务端
 */
suspend fun ASRClassify.syncChatToServer(context: Context): Result<Unit> {
    // A null chat is sent as an empty list.
    val updates = mapOf("chat" to (chat ?: emptyList<String>()))
    return this.syncToServer(context, updates)
}

/**
 * 同步详情到服务端
 */
suspend fun ASRClassify.syncDetailToServer(context: Context): Result<Unit> {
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
    // 1 marks deletion, distinct from the 0 and 2 that the favorite toggle writes.
    val updates = mapOf("is_deleted" to 1)
    return this.syncToServer(context, updates)
}
