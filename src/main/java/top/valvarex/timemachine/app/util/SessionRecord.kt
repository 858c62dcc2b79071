package top.valvarex.timemachine.app.util

import java.util.Date
import java.util.UUID

/**
 * 一次对话：ChatHistoryManager 把全部会话存成一个 JSON 列表
 */
data class SessionRecord(
    val sessionId: String = UUID.randomUUID().toString(),
    val title: String,
    val messages: List<StoredChatMessage> = emptyList(),
    val updatedAt: Date = Date()
)
