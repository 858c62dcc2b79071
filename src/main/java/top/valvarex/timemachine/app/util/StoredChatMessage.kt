/*
 * Holds one chat message in stored form: who sent it, its text and time, and optional response,
 * disclaimer, reference and suggested-question data.
 */
package top.valvarex.timemachine.app.util

import java.util.Date
import top.valvarex.timemachine.app.model.LLMGenerationResponse

data class StoredChatMessage(
    val isFromUser: Boolean,
    val content: String,
    val timestamp: Date,
    val llmResponse: LLMGenerationResponse?,
    val disclaimer: String?,
    val referenceInfo: List<Map<String, String>>?,
    val recommendedQuestions: List<String>?
)
