/*
 * Streams a large-model answer from an HTTP endpoint as server-sent events, turning each "data:"
 * line into an LLMGenerationResponse emitted on a Flow; it also makes a one-shot POST that fetches
 * classification details for document ids. streamLLMResponse builds the request from the family
 * members held by FamilyMemberManager, signs it through TokenManager, posts it, then reads the
 * reply line by line until "[DONE]" or the end of the stream. The one shared instance remembers
 * the last session_id seen in any chunk and sends it with the next request, so calls in a row
 * continue one conversation. It also keeps the open connection in a field so that disconnect() can
 * close the socket from outside; the "Socket closed" SocketException this causes ends the flow
 * without an error.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ChildInfoForAPI
import top.valvarex.timemachine.app.model.ASRClassifyResponse
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.model.LLMGenerationRequest
import top.valvarex.timemachine.app.model.LLMGenerationResponse

/**
 * 流式对话服务
 * 负责处理大模型生成接口的流式响应 (Server-Sent Events)
 * 
 * 特性：
 * - 实时流式接收 AI 生成的内容块
 * - 支持 Session ID 保持对话上下文
 * - 处理复杂的 JSON 响应结构
 */
class StreamingChatService private constructor(
    private val context: Context
) {
    private val gson = Gson()
    private val retryCount = 2
    private val retryDelayMs = 1000L
    
    /**
     * Set only after the request body has been written and cleared in the stream's finally block;
     * disconnect() reads it from whatever thread calls it.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Null until some chunk carries session_id; every later buildRequest sends it, and nothing in
     * this class resets it.
     */
    private var sessionId: String? = null  // 保持会话ID

    companion object {
        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance that another
         * thread has fully published.
         */
        @Volatile
        private var instance: StreamingChatService? = null

        fun getInstance(context: Context): StreamingChatService {
            // 双重检查锁的单例实现
            return instance ?: synchronized(this) {
                // The application context is stored so the long-lived singleton holds no reference
                // to a shorter-lived Activity or Service context.
                instance ?: StreamingChatService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * 内部类：解析流中的 Chunk 数据
     * 注意：SerializedName 必须与 API 返回的 JSON 字段完全匹配
     */
    private data class LLMGenerationStreamChunk(
        val success: Boolean? = null,
        val message: String? = null,
        @SerializedName("original_query") val originalQuery: String? = null,
        @SerializedName("extracted_question") val extractedQuestion: String? = null,
        @SerializedName("time_range") val timeRange: TimeRange? = null,
        @SerializedName("retrieval_results") val retrievalResults: List<String>? = null,
        @SerializedName("generated_answer") val generatedAnswer: String? = null,
        val chunk: String? = null, // 关键：流式文本片段
        val disclaimer: String? = null,
        @SerializedName("segment_ids") val segmentIds: List<String>? = null,
        @SerializedName("recommended_questions") val recommendedQuestions: List<String>? = null,
        @SerializedName("reference_info") val referenceInfo: List<Map<String, String>>? = null,
        @SerializedName("session_id") val sessionId: String? = null,
        val error: String? = null
    ) {
        /**
         * Mirrors LLMGenerationResponse.TimeRange and is copied into it field by field in
         * toResponse.
         */
        data class TimeRange(
            @SerializedName("start_time") val startTime: String? = null,
            @SerializedName("end_time") val endTime: String? = null,
            @SerializedName("time_description") val timeDescription: String? = null
        )

        // 转换为正式的 Response 对象
        fun toResponse(): LLMGenerationResponse {
            /**
             * Example: a chunk {"chunk":"你好"} gives success true (no success field and no error),
             * message "" and generatedAnswer "你好"; a chunk {"error":"x"} would give success false
             * and message "x".
             */
            return LLMGenerationResponse(
                success = success ?: (error == null),
                message = error ?: this.message ?: "",
                timeRange = timeRange?.let { 
                    LLMGenerationResponse.TimeRange(
                        it.startTime, 
                        it.endTime, 
                        it.timeDescription
                    ) 
                },
                // 只要有 chunk 就认为是有效回答内容
                generatedAnswer = chunk ?: generatedAnswer, 
                disclaimer = disclaimer,
                segmentIds = segmentIds,
                recommendedQuestions = recommendedQuestions,
                referenceInfo = referenceInfo,
                sessionId = sessionId
            )
        }
    }

    /**
     * 核心方法：流式获取 LLM 回答
     */
    fun streamLLMResponse(
        query: String, 
        intent: String? = null, 
        extra: String? = null
    ): Flow<LLMGenerationResponse> = callbackFlow {
        Log.d("StreamingChatService", "开始 streamLLMResponse，查询: ${query.take(20)}...")

        // Local copy so the finally block can disconnect even when the request fails before the
        // shared field is set.
        var conn: HttpURLConnection? = null
        try {
            // Runs the blocking network I/O off the collector's dispatcher; send inside this block
            // still goes to the callbackFlow's channel, because that is the receiver it resolves
            // to.
            withContext(Dispatchers.IO) {
                val request = buildRequest(query, intent, extra)
                val jsonBody = gson.toJson(request)
                
                // === 详细日志：记录完整请求参数 ===
                Log.i("StreamingChatService", "========== ChatView 请求参数 ==========")
                Log.i("StreamingChatService", "URL: ${ApiConfig.getGenerationConfig().getUrl()}")
                Log.i("StreamingChatService", "Method: POST")
                Log.i("StreamingChatService", "请求体 JSON:")
                Log.i("StreamingChatService", jsonBody)
                Log.i("StreamingChatService", "请求参数详情:")
                Log.i("StreamingChatService", "  - query: $query")
                Log.i("StreamingChatService", "  - intent: $intent")
                Log.i("StreamingChatService", "  - context: $extra")
                Log.i("StreamingChatService", "  - children_info: ${request.childrenInfo.size} 个孩子")
                request.childrenInfo.forEachIndexed { index, child ->
                    Log.i("StreamingChatService", "    孩子${index + 1}: name=${child.name}, age=${child.age}, gender=${child.gender}, attention=${child.attention}, description=${child.description}")
                }
                Log.i("StreamingChatService", "  - dataset_ids: ${request.datasetIds}")
                Log.i("StreamingChatService", "  - session_id: ${request.sessionId}")
                Log.i("StreamingChatService", "  - userid: ${request.userid}")
                Log.i("StreamingChatService", "========================================")
                
                // The URL is fetched again here rather than reused from the log line above, so
                // both calls must return the same value.
                val url = URL(ApiConfig.getGenerationConfig().getUrl())
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                // With 120 s, a silence longer than that between streamed bytes raises a timeout
                // that reaches the generic catch and fails the flow.
                conn.connectTimeout = 120000 // 连接超时
                conn.readTimeout = 120000  // 读取超时
                conn.doOutput = true

                
                // 鉴权
                TokenManager.getInstance(context).attachAuthorization(conn)

                // 写入请求体
                conn.outputStream.use { os ->
                    os.write(jsonBody.toByteArray(Charsets.UTF_8))
                }

                // Published only after the body is written, so a disconnect() before this point
                // has no connection to close.
                connection = conn
                // Blocks until the status line arrives; non-200 codes go to the error branch.
                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d("StreamingChatService", "HTTP 状态: 200 OK")
                    // 使用 BufferedReader 逐行读取 SSE 流
                    conn.inputStream.use { inputStream ->
                        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            // SSE separates events with blank lines, so these carry no data.
                            if (line.isNullOrEmpty()) continue
                            
                            // 检查 SSE 格式 "data: {...}"
                            if (line.startsWith("data:")) {
                                // Example: "data: {"chunk":"a"}" gives "{"chunk":"a"}".
                                val jsonStr = line.substringAfter("data:").trim()
                                
                                // 打印原始数据
                                Log.d("StreamRaw", jsonStr)

                                // Breaking here lets the withContext block return, after which the
                                // flow is closed normally.
                                if (jsonStr.trim() == "[DONE]") {
                                    // 流结束标志，跳出循环
                                    break 
                                }

                                // A chunk that fails to parse is caught below and logged, and the
                                // loop goes on with the next line. The exception thrown for
                                // chunk.error ends the stream with that error.
                                try {
                                    // Each data line must hold one complete JSON object; a chunk
                                    // split across two lines fails to parse and is dropped.
                                    val chunk = gson.fromJson(jsonStr, LLMGenerationStreamChunk::class.java)
                                    
                                    // 检查是否有后端逻辑错误
                                    if (chunk.error != null) {
                                        Log.e("StreamError", "后端报告错误: ${chunk.error}")
                                        throw Exception(chunk.error)
                                    }
                                    
                                    // 记录 SessionId 以便后续请求复用
                                    if (chunk.sessionId != null) {
                                        // Overwrites with the newest id; this request was already
                                        // built, so the new id only affects the next call.
                                        sessionId = chunk.sessionId
                                    }
                                    
                                    // 发射数据到 Flow
                                    // send waits while the buffer is full, so no piece is lost.
                                    send(chunk.toResponse())
                                    
                                } catch (e: JsonParseException) {
                                    // 捕获 JSON 解析错误，打印出错的 JSON 方便调试
                                    Log.e("StreamDecodeError", "解析错误: ${e.message}", e)
                                    // The full chunk text is logged to make the parse failure
                                    // reproducible.
                                    Log.e("StreamDecodeError", "JSON: $jsonStr")
                                    // 这里不抛出异常，以免请求整个失败，只打印错误
                                }
                            } else {
                                // 打印非 "data:" 开头的行
                                Log.w("StreamingChatService", "忽略的行（没有以 'data:' 开头）: $line")
                            }
                        }
                    }
                } else {
                    // errorStream can be null, in which case a fixed text stands in for the body
                    // in the message.
                    val errorStream = conn.errorStream?.use { BufferedReader(InputStreamReader(it)).readText() } ?: "Unknown Error Body"
                    Log.e("StreamingChatService", "服务器错误体: $errorStream")
                    // Thrown inside withContext and caught by the generic handler below, which
                    // closes the flow with this exception.
                    throw Exception("服务器返回 $responseCode: $errorStream")
                }
            }
            // Required: callbackFlow fails with IllegalStateException if its block returns while
            // the channel is still open, and this block never calls awaitClose.
            close()
        } catch (e: CancellationException) {
            Log.d("StreamingChatService", "流已取消")
            // On the JVM the coroutine CancellationException is this same java.util.concurrent
            // type, so cancelling the collector lands here.
            close() // 协程取消时也不应抛错，正常关闭即可
        } catch (e: Exception) {
            // 判断是否是用户主动取消导致的异常
            val isCancelledByUser = (e is SocketException && e.message?.contains("Socket closed", true) == true)

            if (isCancelledByUser) {
                Log.d("StreamingChatService", "连接已关闭（用户取消）")
                close() // 如果是用户取消，直接正常关闭 Flow，不抛异常
            } else {
                Log.e("StreamingChatService", "流式响应错误: ${e.message}", e)
                // The collector's collect call then throws this exception.
                close(e) // 其他真实错误，抛给上层显示
            }
        } finally {
            connection = null
            conn?.disconnect()
        }
    }

    // 构建请求体
    private fun buildRequest(
        query: String, 
        intent: String?, 
        extra: String?
    ): LLMGenerationRequest {
        // Takes a snapshot of the current members; later changes do not affect a request that has
        // already been built.
        val familyMemberManager = FamilyMemberManager.getInstance(context)
        val members = familyMemberManager.membersFlow.value
        
        // Example: role "大儿子" contains "儿子", so it is included with gender 男; role "宝宝" is
        // included with gender 女, since it contains neither "儿子" nor "男".
        val childrenInfo = members.filter { member ->
            // 判断是否为孩子：role 包含 "宝宝" 或 "孩子" 或 "儿子" 或 "女儿"
            member.role.contains("宝宝") || 
            member.role.contains("孩子") || 
            member.role.contains("儿子") || 
            member.role.contains("女儿")
        }.map { member: FamilyMember ->
            val age = parseAge(member.birthday)
            // Blank attention and introduction become null rather than empty strings.
            val attention = member.attention?.takeIf { it.isNotEmpty() }
            val description = member.introduction?.takeIf { it.isNotEmpty() }
            // 根据 role 判断性别：role 包含 "儿子" 或 "男" 则为男，否则默认为女
            val gender = if (member.role.contains("儿子") || member.role.contains("男")) "男" else "女"
            // 使用 nickname 作为 name，如果 nickname 为空则使用 role
            val name: String = member.nickname ?: member.role
            
            ChildInfoForAPI(
                age = age,
                attention = attention,
                description = description,
                gender = gender,
                name = name
            )
        }
        
        val datasetIds = familyMemberManager.getDatasetIds()
        val familyId = familyMemberManager.getCurrentFamilyId()
        
        // sessionId is null on the first request and afterwards holds the id from the most recent
        // stream.
        return LLMGenerationRequest(
            childrenInfo = childrenInfo,
            datasetIds = datasetIds,
            query = query,
            sessionId = sessionId,
            intent = intent,
            context = extra,
            userid = familyId
        )
    }
    
    // 辅助函数：解析年龄，生日为空或解析失败时默认 3 岁，最小为 1 岁
    private fun parseAge(birthdayStr: String?): Int {
        // Null or empty birthday gives the default age 3.
        if (birthdayStr.isNullOrEmpty()) return 3
        return try {
            // A new formatter on each call, since SimpleDateFormat keeps mutable parse state.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // A null parse result also falls back to 3.
            val birthday = dateFormat.parse(birthdayStr) ?: return 3
            val birthCal = Calendar.getInstance().apply { time = birthday }
            val nowCal = Calendar.getInstance()
            
            var age = nowCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR)
            // Subtract one when this year's birthday has not come yet. Example: a year difference
            // of 6 with the current month and day before the birth month and day gives 5.
            if (nowCal.get(Calendar.MONTH) * 100 + nowCal.get(Calendar.DAY_OF_MONTH) <
                birthCal.get(Calendar.MONTH) * 100 + birthCal.get(Calendar.DAY_OF_MONTH)
            ) age--
            if (age < 1) 1 else age
        } catch (e: Exception) {
            // An unparsable string, such as one not in yyyy-MM-dd form, ends here with the default
            // 3.
            3
        }
    }

    /**
     * Closes the socket of the current stream from outside; the blocked read then fails, and the
     * stream treats a "Socket closed" failure as a normal end. It does not cancel the collecting
     * coroutine itself.
     */
    fun disconnect() {
        connection?.disconnect()
        connection = null
    }
    
    /**
     * 获取文档的详细分类内容
     * 
     * @param documentIds 文档ID列表
     * @return 分类详细数据列表
     */
    suspend fun fetchClassifyDetails(documentIds: List<String>): List<ASRClassify> {
        // The whole request runs on the IO dispatcher, so callers may suspend here from the main
        // thread.
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(ApiConfig.getClassifyDetailsUrl())
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                // Shorter timeouts than the stream, since this reply is read in one piece.
                conn.connectTimeout = 60000
                conn.readTimeout = 60000
                conn.doOutput = true
                
                // 鉴权
                TokenManager.getInstance(context).attachAuthorization(conn)
                
                // 请求体
                val request = mapOf("document_ids" to documentIds)
                // Serializes to {"document_ids":[...]}; an empty list is sent as [].
                val jsonBody = gson.toJson(request)
                
                conn.outputStream.use { os ->
                    os.write(jsonBody.toByteArray(Charsets.UTF_8))
                }
                
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.use { BufferedReader(InputStreamReader(it)).readText() }
                    // The whole body is read into memory before parsing.
                    val response = gson.fromJson(responseText, ASRClassifyResponse::class.java)
                    // A 200 reply that reports failure yields an empty list, while a non-200
                    // status throws; callers see these two cases differently.
                    if (response.isSuccess()) {
                        return@withContext response.data
                    } else {
                        return@withContext emptyList()
                    }
                } else {
                    // The server's error body is not read, so the message carries only the status
                    // code.
                    throw Exception("详细数据查询失败，状态码: $responseCode")
                }
            } catch (e: Exception) {
                // Logs and rethrows, so every failure, including parse errors, reaches the caller.
                Log.e("StreamingChatService", "fetchClassifyDetails 失败", e)
                throw e
            } finally {
                // Releases the socket on every exit, also when the error body was never read.
                conn?.disconnect()
            }
        }
    }
}
