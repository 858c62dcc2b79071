/*
 * Broadcasts saved records through one in-memory shared flow with no replay, so a collector sees
 * only the updates emitted while it is collecting.
 */
package top.valvarex.timemachine.app.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * 记录（ASRClassify）的本地变更通知：保存后的记录发给所有正在看它的页面。
 */
object ClassifyRepository {
    /**
     * The 16 extra slots let emit return without waiting on slow collectors. Once that many
     * updates are pending, emit suspends.
     */
    private val updates = MutableSharedFlow<ASRClassify>(extraBufferCapacity = 16)

    fun classifyFlow(): SharedFlow<ASRClassify> = updates.asSharedFlow()

    suspend fun saveClassify(classify: ASRClassify) {
        updates.emit(classify)
    }
}
