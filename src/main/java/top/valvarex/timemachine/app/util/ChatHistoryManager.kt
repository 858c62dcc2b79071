/*
 * Keeps chat sessions as one JSON list in the ChatHistory shared preferences, with the current
 * session id under a separate key, and turns server chat history strings into ChatMessage objects.
 * Every session change follows one path: loadAllSessions reads and sorts the whole list, the
 * caller edits a mutable copy, and saveSessions writes the whole list back with apply, so the disk
 * write finishes in the background. parseChatHistory does not touch storage; it reads each record
 * as a JSON object first and falls back to the prefixed text form when that fails.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import top.valvarex.timemachine.app.model.ChatMessage
import top.valvarex.timemachine.app.model.LLMGenerationResponse

object ChatHistoryManager {
    private const val PREFS_NAME = "ChatHistory"
    private const val KEY_SESSIONS = "sessions"
    private const val KEY_CURRENT_SESSION_ID = "current_session_id"
    private val gson = Gson()

    fun getCurrentSessionId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_CURRENT_SESSION_ID, null)
    }

    fun setCurrentSessionId(context: Context, id: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Android treats a null value in putString as removing the key, so getCurrentSessionId
        // returns null afterwards.
        prefs.edit().putString(KEY_CURRENT_SESSION_ID, id).apply()
    }

    fun loadAllSessions(context: Context): List<SessionRecord> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SESSIONS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SessionRecord>>() {}.type
            // Gson returns null for a stored JSON null, hence the fallback; every load re-sorts by
            // updatedAt, newest first, whatever order was saved.
            val list = gson.fromJson<List<SessionRecord>>(json, type)
            (list ?: emptyList()).sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            Log.e("ChatHistoryManager", "加载会话列表失败", e)
            // An unparsable value also gives an empty list, and a later create or save builds its
            // new list from that empty one.
            emptyList()
        }
    }

    fun getSession(context: Context, sessionId: String): SessionRecord? {
        // Parses the whole list for a single lookup; null when no session has that id.
        return loadAllSessions(context).firstOrNull { it.sessionId == sessionId }
    }

    fun createSession(context: Context, title: String): SessionRecord {
        val newSession = SessionRecord(title = title)
        val sessions = loadAllSessions(context).toMutableList()
        // Front insertion only sets the stored order; the next load sorts by updatedAt again.
        sessions.add(0, newSession)
        saveSessions(context, sessions)
        return newSession
    }

    fun deleteSession(context: Context, sessionId: String) {
        val sessions = loadAllSessions(context).toMutableList()
        sessions.removeAll { it.sessionId == sessionId }
        saveSessions(context, sessions)
        // Also clears the current id, so it does not keep pointing at the removed session; an
        // unknown id still rewrites the unchanged list.
        if (getCurrentSessionId(context) == sessionId) {
            setCurrentSessionId(context, null)
        }
    }

    fun saveSessionMessages(context: Context, sessionId: String, messages: List<StoredChatMessage>, title: String?) {
        val sessions = loadAllSessions(context).toMutableList()
        val idx = sessions.indexOfFirst { it.sessionId == sessionId }
        val now = Date()
        if (idx >= 0) {
            val old = sessions[idx]
            // A null title keeps the old one, the message list is replaced whole, and updatedAt
            // moves to now, which puts this session first on the next load.
            sessions[idx] = old.copy(
                title = title ?: old.title,
                updatedAt = now,
                messages = messages
            )
        } else {
            // An unknown id creates a record with that id; updatedAt is not set here, so it comes
            // from SessionRecord's own default.
            val created = SessionRecord(
                sessionId = sessionId,
                title = title ?: "新对话",
                messages = messages
            )
            sessions.add(0, created)
        }
        saveSessions(context, sessions)
    }

    /**
     * A serialization error is only logged and nothing is written, so the earlier stored list
     * remains.
     */
    private fun saveSessions(context: Context, sessions: List<SessionRecord>) {
        try {
            val json = gson.toJson(sessions)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SESSIONS, json).apply()
        } catch (e: Exception) {
            Log.e("ChatHistoryManager", "保存会话列表失败", e)
        }
    }


    /**
     * 解析从服务器获取的聊天历史记录
     * 支持新旧两种格式：
     * 1. 新格式：JSON格式，包含完整的ChatMessage信息
     * 2. 旧格式：简单的字符串格式（"用户: " 或 "AI: " 开头）
     *
     * @param chatHistoryList 聊天历史记录列表
     * @return 解析后的聊天消息列表
     */
    fun parseChatHistory(chatHistoryList: List<String>?): List<ChatMessage> {
        val messages = mutableListOf<ChatMessage>()

        if (chatHistoryList.isNullOrEmpty()) {
            return messages
        }

        // ISO8601日期格式化器（UTC）
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // A fresh formatter per call keeps the non-thread-safe SimpleDateFormat out of shared
            // state; the Z is a literal, so the time zone is set to read the text as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // Each record is handled alone; an exception anywhere in the JSON path, including a field
        // of the wrong type such as an object under content, sends that record to the text
        // fallback in the catch below.
        chatHistoryList.forEach { record ->
            try {
                // 尝试解析为JSON格式（新格式）
                val jsonElement = JsonParser.parseString(record)
                if (jsonElement.isJsonObject) {
                    val jsonObj = jsonElement.asJsonObject

                    // 解析消息内容
                    // A field that is JSON null counts as missing.
                    val content = jsonObj.get("content")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    // A missing or null isFromUser makes the message an AI message.
                    val isFromUser = jsonObj.get("isFromUser")?.takeIf { !it.isJsonNull }?.asBoolean ?: false

                    // 解析时间戳
                    var timestamp: Date = Date() // 默认使用当前时间

                    // With no timestamp field, or one that is neither a string nor a number such
                    // as a boolean, the message keeps the current time set above.
                    if (jsonObj.has("timestamp")) {
                        val timestampElement = jsonObj.get("timestamp")
                        try {
                            when {
                                // 字符串格式（ISO8601）
                                timestampElement.isJsonPrimitive && timestampElement.asJsonPrimitive.isString -> {
                                    val timestampStr = timestampElement.asString
                                    timestamp = try {
                                        dateFormat.parse(timestampStr) ?: Date()
                                    } catch (e: Exception) {
                                        // A string that misses the ISO pattern is tried as
                                        // milliseconds: "1700000000000" becomes
                                        // Date(1700000000000), while "abc" ends at the current
                                        // time.
                                        try {
                                            // 兼容数字字符串格式（毫秒时间戳）
                                            Date(timestampStr.toLong())
                                        } catch (e: Exception) {
                                            Date() // 默认使用当前时间
                                        }
                                    }
                                }
                                // 数字格式（毫秒）
                                timestampElement.isJsonPrimitive && timestampElement.asJsonPrimitive.isNumber -> {
                                    timestamp = Date(timestampElement.asLong)
                                }
                            }
                        } catch (e: Exception) {
                            // 解析失败时使用当前时间
                            timestamp = Date()
                        }
                    }

                    // 解析免责声明
                    var disclaimer: String? = null
                    if (jsonObj.has("disclaimer")) {
                        disclaimer = jsonObj.get("disclaimer")?.takeIf { !it.isJsonNull }?.asString
                    }

                    // 解析llmResponse中的参考信息和推荐问题
                    var referenceInfo: List<Map<String, String>>? = null
                    var recommendedQuestions: List<String>? = null
                    var llmResponse: LLMGenerationResponse? = null

                    // When llmResponse parses, its references, questions and disclaimer become
                    // defaults that the top-level fields below can override.
                    if (jsonObj.has("llmResponse") && !jsonObj.get("llmResponse").isJsonNull) {
                        try {
                            // If this throws, llmResponse stays null, so the content is not
                            // replaced by generatedAnswer below.
                            llmResponse = gson.fromJson(jsonObj.get("llmResponse"), LLMGenerationResponse::class.java)
                            referenceInfo = llmResponse.referenceInfo
                            recommendedQuestions = llmResponse.recommendedQuestions

                            // 确保免责声明也被保存（如果有的话）
                            if (disclaimer == null && llmResponse.disclaimer != null) {
                                disclaimer = llmResponse.disclaimer
                            }
                        } catch (e: Exception) {
                            // 解析失败，忽略llmResponse
                        }
                    }

                    // 如果JSON中直接包含这些字段，也进行解析
                    if (jsonObj.has("referenceInfo") && !jsonObj.get("referenceInfo").isJsonNull) {
                        try {
                            val refInfoType = object : TypeToken<List<Map<String, String>>>() {}.type
                            referenceInfo = gson.fromJson(jsonObj.get("referenceInfo"), refInfoType)
                        } catch (e: Exception) {
                            // 解析失败，使用llmResponse中的值（如果有的话）
                        }
                    }

                    if (jsonObj.has("recommendedQuestions") && !jsonObj.get("recommendedQuestions").isJsonNull) {
                        try {
                            val questionsType = object : TypeToken<List<String>>() {}.type
                            recommendedQuestions = gson.fromJson(jsonObj.get("recommendedQuestions"), questionsType)
                        } catch (e: Exception) {
                            // 解析失败，使用llmResponse中的值（如果有的话）
                        }
                    }

                    // 如果JSON中有disclaimer字段，也进行解析
                    if (jsonObj.has("disclaimer")) {
                        // Net precedence: a non-null top-level disclaimer wins, then the
                        // llmResponse disclaimer, otherwise null.
                        disclaimer = jsonObj.get("disclaimer")?.takeIf { !it.isJsonNull }?.asString ?: disclaimer
                    }

                    // 创建ChatMessage对象（标记为历史消息）
                    var chatMessage = ChatMessage(
                        content = content,
                        timestamp = timestamp,
                        isFromUser = isFromUser,
                        isStreaming = false,
                        disclaimer = disclaimer,
                        referenceInfo = referenceInfo,
                        recommendedQuestions = recommendedQuestions
                    )

                    // 如果是AI消息且llmResponse不为空，使用其中的generatedAnswer作为内容
                    if (!isFromUser && llmResponse != null) {
                        // 先取出generatedAnswer，再判断是否为空
                        val generatedAnswer = llmResponse.generatedAnswer ?: ""
                        // An empty answer keeps the content field, so content "hi" with
                        // generatedAnswer "" stays "hi"; user messages never take generatedAnswer.
                        if (generatedAnswer.isNotEmpty()) {
                            chatMessage = chatMessage.copy(content = generatedAnswer)
                        }
                    }

                    messages.add(chatMessage)
                } else {
                    // Valid JSON that is not an object, such as an array or a bare number, is sent
                    // to the same fallback as unparsable text.
                    throw IllegalArgumentException("不是有效的 JSON 对象")
                }
            } catch (e: Exception) {
                Log.d("ChatHistoryManager", "JSON 解析失败，尝试旧格式: ${e.message}")
                // 如果不是JSON，则按照旧格式处理
                // 旧格式样例: "用户: 1234567"
                if (record.startsWith("用户: ")) {
                    // The prefix includes the space, so "用户:hi" lands in the last branch;
                    // text-form messages set only content and sender, leaving the rest to
                    // ChatMessage defaults.
                    val content = record.removePrefix("用户: ")
                    val userMessage = ChatMessage(
                        content = content,
                        isFromUser = true
                    )
                    messages.add(userMessage)
                } else if (record.startsWith("AI: ")) {
                    // 处理AI消息
                    val content = record.removePrefix("AI: ")
                    val aiMessage = ChatMessage(
                        content = content,
                        isFromUser = false
                    )
                    messages.add(aiMessage)
                } else {
                    Log.w("ChatHistoryManager", "聊天记录格式不符合预期: $record")
                    // Unrecognised records are kept as AI messages, so every input record yields
                    // exactly one message, in input order.
                    messages.add(ChatMessage(content = record, isFromUser = false))
                }
            }
        }

        return messages
    }
}
