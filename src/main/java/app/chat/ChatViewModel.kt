/*
 * Keeps a chat screen's state in StateFlows: the message list, input text, streaming flag, ASR
 * detail results, editing text, session id and a rotating hint index. Sending or retrying appends
 * an empty assistant message and launches streamResponse, which writes streamed chunks into that
 * message by list index. When the stream ends it fetches classify details, caches the assembled
 * LLMGenerationResponse under the message id and saves through persistSession. loadSession and
 * startNewChat stop a running stream and save the shown conversation before they replace the list.
 * responseCache ties assistant message ids to their responses, so saving and restoring carry them
 * along.
 */
package app.chat

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.ChatMessage
import top.valvarex.timemachine.app.model.LLMGenerationResponse
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.ChatHistoryManager
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StoredChatMessage
import top.valvarex.timemachine.app.util.StreamingChatService

class ChatViewModel : ViewModel() {
    
    private val tag = "ChatViewModel"
    
    // 聊天消息列表
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    
    // 输入文本
    val inputText = MutableStateFlow("")
    
    // 是否正在流式输出
    val streaming = MutableStateFlow(false)
    
    // ASR详细数据
    val asrDetails = MutableStateFlow<List<ASRResult>>(emptyList())
    /**
     * loadAsrDetails sets this for the length of its request, and clears asrError at the start of
     * each load; on failure asrError holds the exception message.
     */
    val asrLoading = MutableStateFlow(false)
    val asrError = MutableStateFlow<String?>(null)
    
    // 正在编辑的消息内容
    val editingContent = MutableStateFlow<String?>(null)
    
    // 是否显示对话历史
    val showHistory = MutableStateFlow(false)
    
    // 当前会话ID
    val sessionId = MutableStateFlow<String?>(null)
    
    // 编辑状态自动清除的Job
    private var clearEditJob: Job? = null
    
    // 流式任务
    private var streamJob: Job? = null
    
    // 待处理的索引
    private var pendingIndex: Int? = null
    
    // Hint提示文本列表
    val hints = listOf(
        "帮我搜一下昨天晚上一起读故事的片段",
        "试着问：孩子今天做了什么？",
        "孩子总是发脾气怎么办？",
        "怎么引导孩子分享玩具？",
        "孩子在公共场合大吵大闹，怎么处理？"
    )
    
    // Hint索引状态管理
    val hintIndex = MutableStateFlow(0)
    /**
     * Makes startHintRotation start its loop at most once per view model, even when initChat runs
     * several times.
     */
    private var hintStarted = false
    
    // 思考状态
    val thinking = MutableStateFlow(false)
    
    // 时间戳状态
    val timestamp = MutableStateFlow(0L)
    
    // 会话加载状态
    val sessionLoaded = MutableStateFlow(false)
    
    /**
     * Keyed by ChatMessage id and holding assistant replies only. loadSession fills it from stored
     * messages and streamResponse fills it when a stream completes. persistSession and the
     * classify loop in loadSession read it, and startNewChat clears it.
     */
    private val responseCache = mutableMapOf<String, LLMGenerationResponse>()
    /**
     * Re-entry flag for persistSession.
     */
    private var saving = false
    
    /**
     * An unknown session id only logs a warning and leaves the current messages and session
     * untouched.
     */
    fun loadSession(context: Context, sessionId: String) {
        val session = ChatHistoryManager.getSession(context, sessionId)
        if (session == null) {
            Log.w(tag, "会话不存在: $sessionId")
            return
        }
        
        // A reply still streaming belongs to the shown conversation: it is stopped and that
        // conversation saved first, so the stream never writes into the loaded session.
        if (streaming.value) {
            cancelStreaming(context)
            persistSession(context)
        }
        
        this.sessionId.value = sessionId
        ChatHistoryManager.setCurrentSessionId(context, sessionId)
        
        // 即时恢复全部消息到UI
        val listItems = mutableListOf<ChatMessage>()
        // Restored messages are marked complete, not streaming and not follow-ups. asrClassifys
        // starts as null and is filled in later by the background loop below.
        session.messages.forEach { msg ->
            val item = ChatMessage(
                content = msg.content,
                timestamp = msg.timestamp,
                isFromUser = msg.isFromUser,
                isStreaming = false,
                isComplete = true,
                isFollowUp = false,
                asrClassifys = null,
                disclaimer = msg.disclaimer,
                referenceInfo = msg.referenceInfo,
                recommendedQuestions = msg.recommendedQuestions
            )
            // Only assistant messages get their stored llmResponse cached, under the new item's
            // id, so a later persistSession writes it back with that message.
            if (!msg.isFromUser) {
                msg.llmResponse?.let {
                    responseCache[item.id] = it
                }
            }
            listItems.add(item)
        }
        messages.value = listItems
        
        // 标记会话已加载
        sessionLoaded.value = true
        
        // 后台依次获取每条助手消息的 ASRClassify 并更新对应 item
        viewModelScope.launch {
            // Lookups run one after another. A failure skips only that message, and the index
            // refers to the position in the restored list; a result is dropped once another
            // session or a new chat has replaced that message.
            listItems.forEachIndexed { index, msg ->
                if (msg.isFromUser) return@forEachIndexed
                // Segment ids come from the cached response, so a message with no stored response
                // or no segment ids triggers no lookup.
                val segments = responseCache[msg.id]?.segmentIds
                if (segments.isNullOrEmpty()) return@forEachIndexed
                try {
                    val details = StreamingChatService.getInstance(context).fetchClassifyDetails(segments)
                    if (index < messages.value.size && messages.value[index].id == msg.id) {
                        val updated = messages.value.toMutableList()
                        updated[index] = updated[index].copy(
                            asrClassifys = details
                        )
                        messages.value = updated
                        Log.d(tag, "成功加载消息 $index 的 ASRClassify，共 ${details.size} 个")
                    }
                } catch (e: Exception) {
                    Log.w(tag, "加载消息 $index 的 ASRClassify 失败: ${e.message}")
                }
            }
        }
        
        Log.d(tag, "成功加载会话 $sessionId，共 ${listItems.size} 条消息")
    }
    
    /**
     * Builds a results URL for the current family id, asking for page 1 with up to 100 items from
     * startTime. It adds a from/to range only when et is non-zero; for example st=5 and et=30
     * append "&from=5&to=30". On failure asrDetails keeps its previous value.
     */
    private suspend fun loadAsrDetails(
        context: Context,
        asrClassify: ASRClassify
    ) {
        asrLoading.value = true
        asrError.value = null
        
        try {
            val userId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
            
            // A family id of -1 is treated as missing and ends in the error path, like a non-200
            // status.
            if (userId == -1) {
                throw Exception("无法获取家庭ID")
            }
            
            val baseUrl = ApiConfig.getBaseUrl()
            val endpoint = "$baseUrl${ApiConfig.PATH_RESULTS}?user_id=$userId&page=1&page_size=100&start_time=${asrClassify.startTime}"
            
            val fullUrl = if (asrClassify.et != 0) {
                "$endpoint&from=${asrClassify.st}&to=${asrClassify.et}"
            } else {
                endpoint
            }
            
            val (body, status) = ApiConfig.fetchBytes(
                fullUrl,
                "GET",
                context = context
            )
            
            if (status != 200) {
                throw Exception("服务器返回错误状态码: $status")
            }
            
            val jsonStr = String(body, Charsets.UTF_8)
            // The parsed items replace asrDetails as a whole rather than being merged.
            val asrResponse = Gson().fromJson(jsonStr, AsrResponse::class.java)
            asrDetails.value = asrResponse.items
            asrLoading.value = false
            
        } catch (e: Exception) {
            asrLoading.value = false
            asrError.value = e.message
            Log.e(tag, "加载ASR详情数据失败: ${e.message}", e)
        }
    }
    
    /**
     * index is the position of the empty assistant message that receives the stream. Each metadata
     * field keeps the last non-null value any chunk sent, while answer text is concatenated across
     * chunks.
     */
    private suspend fun streamResponse(context: Context, content: String, index: Int) {
        streaming.value = true
        
        var generatedAnswer = ""
        var success = true
        var messageText = ""
        var timeRange: LLMGenerationResponse.TimeRange? = null
        var disclaimer: String? = null
        var segmentsIdList: List<String>? = null
        var documentIds: List<String> = emptyList()
        var recommendedQuestions: List<String>? = null
        var referenceInfo: List<Map<String, String>>? = null
        var returnedSessionId: String? = null
        
        // Captured before collecting, so the cache key and the identity check on cancellation
        // refer to this message even if the list changes.
        val messageId = messages.value[index].id
        
        try {
            Log.d(tag, "开始流式响应...")
            
            StreamingChatService.getInstance(context).streamLLMResponse(content)
                .collect { response ->
                    if (!response.success) success = false
                    if (response.message.isNotEmpty()) messageText = response.message
                    
                    response.timeRange?.let { timeRange = it }
                    response.disclaimer?.let { disclaimer = it }
                    // The same ids feed both the cached response and the classify lookup done
                    // after the stream ends.
                    response.segmentIds?.let { 
                        segmentsIdList = it
                        documentIds = it
                    }
                    response.recommendedQuestions?.let { recommendedQuestions = it }
                    response.referenceInfo?.let { referenceInfo = it }
                    response.sessionId?.let { returnedSessionId = it }
                            
                    // Pieces are appended in arrival order; chunks "你" then "好" give "你好".
                    response.generatedAnswer?.let { generatedAnswer += it }
                    
                    val currentList = messages.value
                    // The list can be emptied by startNewChat before the cancelled stream ends.
                    // Every write to this index is therefore guarded by a size check.
                    if (index < currentList.size) {
                        val list = currentList.toMutableList()
                        var current = list[index]
                        
                            // Displayed content grows by each piece. Disclaimer, references and
                            // suggested questions are replaced by whichever chunk carries them.
                            response.generatedAnswer?.let {
                                current = current.copy(content = current.content + it)
                            }
                            
                            response.disclaimer?.let {
                                current = current.copy(disclaimer = it)
                            }
                            
                            response.referenceInfo?.let {
                                current = current.copy(referenceInfo = it)
                            }
                            
                            response.recommendedQuestions?.let {
                                current = current.copy(recommendedQuestions = it)
                            }
                            
                        list[index] = current
                        messages.value = list
                    }
                }
            
            // 获取 ASRClassify 详情
            var asrClassifies: List<ASRClassify> = emptyList()
            // A failed classify lookup is only logged; the message still completes with an empty
            // classify list.
            if (documentIds.isNotEmpty()) {
                try {
                    asrClassifies = StreamingChatService.getInstance(context)
                        .fetchClassifyDetails(documentIds)
                } catch (e: Exception) {
                    Log.w(tag, "获取文档详情失败: ${e.message}")
                }
            }
            
            // 流式完成，更新消息状态
            if (index < messages.value.size) {
                val list = messages.value.toMutableList()
                var current = list[index].copy(
                    isStreaming = false,
                    isComplete = true,
                    asrClassifys = asrClassifies
                )
                
                // A stream that produced no text still leaves a visible fallback reply.
                if (current.content.isEmpty()) {
                    current = current.copy(content = "抱歉，未能生成回答")
                }
                
                // When no answer text arrived, the cached answer is the displayed content, such as
                // the fallback text above. References appended below are not included.
                val response = LLMGenerationResponse(
                    success = success,
                    message = messageText,
                    timeRange = timeRange,
                    generatedAnswer = if (generatedAnswer.isEmpty()) current.content else generatedAnswer,
                    disclaimer = disclaimer,
                    segmentIds = segmentsIdList,
                    recommendedQuestions = recommendedQuestions,
                    referenceInfo = referenceInfo,
                    sessionId = returnedSessionId
                )
                // Stored under the id captured at the start, which persistSession uses to attach
                // the response to this message.
                responseCache[messageId] = response
                
                // 拼接参考信息
                var referenceText = ""
                // Each map entry becomes a "\n\nkey value" block; [{"来源":"A"}] yields "\n\n来源 A".
                // The contains check below keeps it from being appended twice.
                referenceInfo?.forEach { entry ->
                    entry.forEach { (key, value) ->
                        referenceText += "\n\n$key $value"
                    }
                }
                
                // 追加参考信息到消息内容
                if (referenceText.isNotEmpty() && !current.content.contains(referenceText)) {
                    current = current.copy(content = current.content + referenceText)
                }
                
                list[index] = current
                messages.value = list
                // Saved after the final write, so history gets the content with references and the
                // cached response.
                persistSession(context)
            }
            
            // Reached whenever collection and lookup succeed, even when the list has since shrunk
            // and no message was updated.
            streaming.value = false
            pendingIndex = null
            
        } catch (e: CancellationException) {
            Log.d(tag, "流式输出已取消")
            streaming.value = false
            
            // A session loaded meanwhile holds other messages at this index.
            if (index < messages.value.size && messages.value[index].id == messageId) {
                val list = messages.value.toMutableList()
                var current = list[index]
                
                val finalContent = current.content.trim()
                
                // A reply that is blank after trimming becomes "已取消"; otherwise the partial text
                // is kept. cancelStreaming may already have done this for the same message.
                if (finalContent.isEmpty()) {
                    current = current.copy(
                        content = "已取消",
                        isStreaming = false,
                        isComplete = true
                    )
                } else {
                    current = current.copy(
                        isStreaming = false,
                        isComplete = true
                    )
                }
                
                list[index] = current
                messages.value = list
            }
            
            pendingIndex = null
            
        } catch (e: Exception) {
            // Other failures replace the whole content, partial text included, with an error text
            // carrying e.message. This path does not save the session.
            Log.e(tag, "请求失败: ${e.message}", e)
            streaming.value = false
            
            if (index < messages.value.size) {
                val list = messages.value.toMutableList()
                var current = list[index]
                
                current = current.copy(
                    content = "抱歉，AI回复出现问题\n\n错误详情：\n${e.message}\n\n💡 建议：\n• 请检查网络连接\n• 稍后重试\n• 如持续出现，请联系客服",
                    isStreaming = false,
                    isComplete = true
                )
                
                list[index] = current
                messages.value = list
            }
        }
    }
    
    /**
     * Work runs in one coroutine, so a requested ASR load finishes before the welcome message is
     * decided. The welcome is added only to an empty list. Without usable ASR content or doc ids,
     * an empty list leads to startNewChat.
     */
    fun initChat(
        context: Context,
        docIds: List<Int>?,
        asrClassify: ASRClassify?,
        showAsrDetails: Boolean
    ) {
        viewModelScope.launch {
            startHintRotation()
            
            if (asrClassify != null && showAsrDetails) {
                loadAsrDetails(context, asrClassify)
            }
            
            // Content counts when asrClassify exists and at least one of smr, prr or crr is
            // non-empty; smr "" with prr and crr null gives false.
            val hasContent = asrClassify != null && !(asrClassify.smr.isEmpty() && 
                asrClassify.prr.isNullOrEmpty() && 
                asrClassify.crr.isNullOrEmpty())
            
            if (hasContent) {
                if (messages.value.isEmpty()) {
                    val welcome = ChatMessage(
                        content = "关于这段对话，我可以提供什么帮助？",
                        isFromUser = false
                    )
                    messages.value = listOf(welcome)
                }
            } else if (!docIds.isNullOrEmpty()) {
                if (messages.value.isEmpty()) {
                    val welcome = ChatMessage(
                        content = "关于这段对话，我可以提供什么帮助？",
                        isFromUser = false
                    )
                    messages.value = listOf(welcome)
                }
            } else {
                // 无参数且没有消息时新建对话
                if (messages.value.isEmpty()) {
                    startNewChat(context)
                }
            }
        }
    }
    
    /**
     * 保存当前会话到历史记录
     */
    fun persistSession(context: Context) {
        // Guards against a nested save while one is in progress. The flag must be cleared on every
        // exit path.
        if (saving) return
        
        // Follow-up messages are never stored. A list with no user message is not saved at all, so
        // a welcome-only chat creates no session.
        val listItems = messages.value.filter { !it.isFollowUp }
        if (listItems.none { it.isFromUser }) return
        
        saving = true
        
        val storedList = listItems.map {
            StoredChatMessage(
                isFromUser = it.isFromUser,
                content = it.content,
                timestamp = it.timestamp,
                llmResponse = if (!it.isFromUser) responseCache[it.id] else null,
                disclaimer = it.disclaimer,
                referenceInfo = it.referenceInfo,
                recommendedQuestions = it.recommendedQuestions
            )
        }
        
        // Without a session id, a session is created and made current. Its title is the first user
        // message cut to 20 characters, plus "..." when longer; a 25-character message gives 20
        // characters and "...".
        var id = sessionId.value
        if (id == null) {
            val firstUserMessage = listItems.firstOrNull { it.isFromUser } ?: run {
                saving = false
                return
            }
            
            val title = firstUserMessage.content.take(20) + 
                if (firstUserMessage.content.length > 20) "..." else ""
            val session = ChatHistoryManager.createSession(context, title)
            sessionId.value = session.sessionId
            ChatHistoryManager.setCurrentSessionId(context, session.sessionId)
            id = session.sessionId
        }
        
        // The same 20-character title rule is passed on every save, with "新对话" as the fallback.
        val firstUserContent = listItems.firstOrNull { it.isFromUser }?.let {
            it.content.take(20) + if (it.content.length > 20) "..." else ""
        } ?: "新对话"
        
        ChatHistoryManager.saveSessionMessages(
            context, id, storedList, firstUserContent
        )
        
        saving = false
    }
    
    fun setInputText(text: String) {
        inputText.value = text
    }
    
    /**
     * While a reply streams, this acts as a stop button: it cancels and ignores the text.
     * Whitespace-only text is dropped, and the input is cleared only when a message is sent.
     */
    fun sendMessage(context: Context, text: String) {
        if (streaming.value) {
            cancelStreaming(context)
            return
        }
        
        val content = text.trim()
        if (content.isEmpty()) return
        
        val userMessage = ChatMessage(content = content, isFromUser = true)
        messages.value = messages.value + userMessage
        
        inputText.value = ""
        
        val streamingMessage = ChatMessage.createStreamingMessage(isFromUser = false)
        messages.value = messages.value + streamingMessage
        
        // The placeholder is always last, so its index is size - 1.
        val index = messages.value.size - 1
        pendingIndex = index
        
        streamJob = viewModelScope.launch {
            streamResponse(context, content, index)
        }
    }
    
    /**
     * Scans from the end for the last assistant and the last user message, and retries only when
     * the user message comes first. For [U0, A1, U2, A3], A3 is removed and a new placeholder is
     * streamed at index 3 with U2's text. For [A0, U1] nothing happens.
     */
    fun retryLastMessage(context: Context) {
        if (streaming.value) return
        
        var lastAssistantIndex: Int? = null
        var lastUserIndex: Int? = null
        
        for (i in messages.value.indices.reversed()) {
            val msg = messages.value[i]
            if (!msg.isFromUser && lastAssistantIndex == null) {
                lastAssistantIndex = i
            }
            if (msg.isFromUser && lastUserIndex == null) {
                lastUserIndex = i
            }
            if (lastAssistantIndex != null && lastUserIndex != null) break
        }
        
        if (lastAssistantIndex == null || lastUserIndex == null || lastUserIndex >= lastAssistantIndex) {
            Log.w(tag, "没有找到可重试的消息")
            return
        }
        
        val content = messages.value[lastUserIndex].content
        val list = messages.value.toMutableList()
        list.removeAt(lastAssistantIndex)
        messages.value = list
        
        val streamingMessage = ChatMessage.createStreamingMessage(isFromUser = false)
        messages.value = messages.value + streamingMessage
        
        val index = messages.value.size - 1
        pendingIndex = index
        
        Log.d(tag, "重试消息: $content")
        streamJob = viewModelScope.launch {
            streamResponse(context, content, index)
        }
    }
    
    /**
     * Stops in this order: the streaming flag, the job, then the service connection. Cancelling
     * the job also sends streamResponse into its CancellationException branch, which makes a
     * similar update guarded by the message id.
     */
    fun cancelStreaming(context: Context) {
        streaming.value = false
        
        streamJob?.cancel()
        streamJob = null
        
        StreamingChatService.getInstance(context).disconnect()
        
        pendingIndex?.let { index ->
            if (index < messages.value.size) {
                val list = messages.value.toMutableList()
                var current = list[index].copy(isStreaming = false, isComplete = true)
                
                val finalContent = current.content.trim()
                
                if (finalContent.isEmpty()) {
                    current = current.copy(content = "已取消")
                }
                
                list[index] = current
                messages.value = list
            }
        }
        pendingIndex = null
    }
    
    /**
     * Passing the current value again toggles it off. A new value is cleared after 3 seconds, and
     * the previous timer is cancelled so only the latest one runs.
     */
    fun updateEditingContent(content: String) {
        if (editingContent.value == content) {
            clearEditingContent()
        } else {
            editingContent.value = content
            
            clearEditJob?.cancel()
            clearEditJob = viewModelScope.launch {
                delay(3000)
                // Clears only if the value still matches the one this timer was started for.
                if (editingContent.value == content) {
                    editingContent.value = null
                }
            }
        }
    }
    
    fun clearEditingContent() {
        editingContent.value = null
        clearEditJob?.cancel()
        clearEditJob = null
    }
    
    fun showHistory() {
        showHistory.value = true
    }
    
    fun hideHistory() {
        showHistory.value = false
    }
    
    fun startNewChat(context: Context) {
        // Stops a reply still streaming, then saves the current conversation under its old
        // session id before clearing it.
        if (streaming.value) cancelStreaming(context)
        persistSession(context)
        
        // A null id makes the next persistSession create a fresh session instead of overwriting
        // the saved one.
        sessionId.value = null
        ChatHistoryManager.setCurrentSessionId(context, null)
        messages.value = emptyList()
        // Cached responses belong to the cleared messages, so they are dropped with them.
        responseCache.clear()
        sessionLoaded.value = false
        
        Log.d(tag, "创建新对话")
    }
    
    /**
     * Stops the stream and edit timer when the view model is destroyed; the hint loop ends with
     * viewModelScope itself.
     */
    override fun onCleared() {
        super.onCleared()
        streamJob?.cancel()
        clearEditJob?.cancel()
    }
    
    /**
     * 启动hint轮询
     */
    private fun startHintRotation() {
        // After a 2-second start delay, the index advances every 2 seconds only while the input is
        // empty and wraps around; with five hints, 4 goes back to 0. The loop runs until
        // viewModelScope is cancelled.
        if (hintStarted) return
        hintStarted = true
        viewModelScope.launch {
            delay(2000)
            while (true) {
                if (inputText.value.isEmpty()) {
                    hintIndex.value = (hintIndex.value + 1) % hints.size
                }
                delay(2000)
            }
        }
    }
}
