/*
 * Models one chat bubble from the user or the assistant, with optional ASR classifications,
 * disclaimer, references and suggested questions. A streaming message starts empty and incomplete,
 * and completeStreaming later marks it finished.
 */
package top.valvarex.timemachine.app.model

import java.util.Date
import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: String = "",
    val timestamp: Date = Date(),
    val isFromUser: Boolean = false,
    val isStreaming: Boolean = false,
    val isComplete: Boolean = true,
    val isFollowUp: Boolean = false, // 是否是追问气泡的消息
    val asrClassifys: List<ASRClassify>? = null, // ASR 分类列表
    val disclaimer: String? = null, // 声明
    val referenceInfo: List<Map<String, String>>? = null, // 参考信息
    val recommendedQuestions: List<String>? = null // 推荐问题列表
) {
    /**
     * 获取用于API调用的角色标识
     * - 用户消息返回 "user"
     * - Assistant消息返回 "assistant"
     */
    val apiRole: String
        get() = if (isFromUser) "user" else "assistant"

    companion object {
        /**
         * Each call gets a new random UUID id and the current time from the constructor defaults.
         */
        fun createStreamingMessage(isFromUser: Boolean = false): ChatMessage {
            return ChatMessage(
                content = "",
                isFromUser = isFromUser,
                isStreaming = true,
                isComplete = false
            )
        }
    }

    /**
     * The copy keeps id, content and timestamp and changes only the two status flags.
     */
    fun completeStreaming(): ChatMessage {
        return copy(
            isStreaming = false,
            isComplete = true
        )
    }
}
