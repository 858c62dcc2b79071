/*
 * Drives the detail screen for one classified audio recording. It turns the recording's raw
 * transcript into speaker segments and mirrors the shared audio player's state, but only while the
 * player is on this recording. It also runs a chat with streamed AI answers and saves keyword,
 * summary and note edits locally and to the server. uiState is the single state the screen reads,
 * and every method rebuilds it with copy. aiResponses maps each chat message id to its LLM
 * response: restoreChatHistory and streamAnswer fill it, and persistChatHistory reads it.
 * sendMessage appends a user message and a placeholder, then launches streamAnswer; calling
 * sendMessage again while a stream runs cancels that stream instead of sending.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.ChatMessage
import top.valvarex.timemachine.app.model.LLMGenerationResponse
import top.valvarex.timemachine.app.model.syncChatToServer
import top.valvarex.timemachine.app.model.syncKeywordsToServer
import top.valvarex.timemachine.app.model.syncNoteToServer
import top.valvarex.timemachine.app.model.syncToServer
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.ChatHistoryManager
import top.valvarex.timemachine.app.util.ClassifyRepository
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StreamingChatService

/**
 * item is the snapshot passed in, while uiState.item follows later edits and repository updates.
 * Parsing, classKey, duration and the playback id checks still read the constructor item.
 */
class AudioDetailViewModel(
    private val context: Context,
    val item: ASRClassify,
    private val offsetMs: Long = 0,
    // 以下构造参数未使用
    private val startIndex: Int = 0,
    private val pageSize: Int = 0
) : ViewModel() {
    /**
     * The player is obtained through getInstance(context), and its flows describe whatever is
     * playing. Each reader below filters by classKey or by an ASR_RES_ id that contains this
     * item's startTime.
     */
    private val playbackController = AudioPlayer.getInstance(context)
    /**
     * Holds the coroutine running streamAnswer. sendMessage sets it, and cancelStreaming cancels
     * it and sets it back to null.
     */
    private var streamingJob: kotlinx.coroutines.Job? = null
    /**
     * Collects the text chunks of the answer being streamed. It is emptied when a send starts,
     * when a stream ends and when a stream is cancelled.
     */
    private var answerBuffer = ""
    /**
     * Index in chatMessages of the assistant message being streamed, or null when nothing is
     * streaming.
     */
    private var streamIndex: Int? = null
    
    private val familyMemberManager = FamilyMemberManager.getInstance(context)
    
    /**
     * The JSON shape of each entry persistChatHistory writes into item.chat. restoreChatHistory
     * later reads that entry's llmResponse key back.
     */
    private data class StoredChatMessage(
        val isFromUser: Boolean,
        val content: String,
        val timestamp: String,
        val llmResponse: LLMGenerationResponse?
    )
    
    // UI state
    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow(AudioDetailUiState(item = item))
    /**
     * Read-only view for the UI. All writes go through _uiState with copy, so each change emits a
     * new value.
     */
    val uiState = _uiState.asStateFlow()

    /**
     * The id the player uses when it plays this whole item, matched exactly. For example, id 7, st
     * 1000 and et 5000 give "ASR_CLS_7_1000_5000".
     */
    private val classKey = "ASR_CLS_${item.id}_${item.st}_${item.et}"
    
    // Playback state
    val playbackState: StateFlow<PlayerUiState> = combine(
        playbackController.playingFlow,
        playbackController.loadingFlow,
        playbackController.currentItemIdFlow,
        playbackController.errorFlow
    ) { playing, loading, currentId, error ->
        val matches = currentId?.let { it == classKey || it.startsWith("ASR_RES_") && it.contains("_${item.startTime}_") } ?: false
        // Every field is forced off when another item is playing, so its error and loading state
        // do not leak into this screen. WhileSubscribed(5000) keeps the upstream collection alive
        // for 5 s after the last subscriber leaves.
        PlayerUiState(
            isPlaying = playing && matches,
            isLoading = loading && matches,
            errorMessage = if (matches) error else null
        )
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), PlayerUiState())

    // Position/duration states
    private val _progress = kotlinx.coroutines.flow.MutableStateFlow(0f)
    /**
     * Fraction of the duration played, as position divided by duration. It is only updated while
     * duration is above zero.
     */
    val progress = _progress.asStateFlow()
    private val _position = kotlinx.coroutines.flow.MutableStateFlow(0.0)
    /**
     * Player position in ms, copied from positionFlow only while this item is the one playing.
     */
    val position = _position.asStateFlow()
    /**
     * Span in ms clamped at zero, e.g. st 12500 and et 10000 give 0.0, which also stops progress from
     * being computed.
     */
    private val _durationFlow = kotlinx.coroutines.flow.MutableStateFlow((item.et - item.st).coerceAtLeast(0).toDouble())
    val durationFlow = _durationFlow.asStateFlow()

    // 当前高亮段落索引
    private val _selectedIndex = kotlinx.coroutines.flow.MutableStateFlow<Int?>(null)
    /**
     * Index into detailList of the highlighted segment. null means no segment is highlighted,
     * which togglePlayback sets when it starts playing the whole item.
     */
    val selectedIndexFlow = _selectedIndex.asStateFlow()
    
    // 波形数据
    private val _waveform = kotlinx.coroutines.flow.MutableStateFlow<List<Float>>(emptyList())
    /**
     * Filled once by initWaveform with 100 random bar heights.
     */
    val waveform = _waveform.asStateFlow()

    // 聊天历史保存相关
    private val aiResponses = mutableMapOf<String, LLMGenerationResponse>()
    /**
     * Serializes each StoredChatMessage in persistChatHistory and reads llmResponse objects back
     * in restoreChatHistory.
     */
    private val gson = Gson()
    /**
     * Writes message timestamps as ISO-8601 in UTC with milliseconds. The trailing Z is a literal,
     * which is only correct because the time zone is set to UTC on the next line.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val logTag = "AudioDetailViewModel"

    /**
     * Each step launches its own coroutine or sets a flow, so construction does not wait for
     * parsing or network work.
     */
    init {
        // Load detail on init
        loadDetail()
        // Collect playback flows for progress and auto-reset
        observePlaybackFlows()
        initWaveform()
        // 监听实体变更，保持本地 item 同步
        viewModelScope.launch {
            // Keeps only updates whose id matches this item, so edits saved elsewhere, including
            // this screen's own saveClassify calls, replace uiState.item.
            ClassifyRepository.classifyFlow().collect { updated: ASRClassify ->
                if (updated.id == item.id) {
                    _uiState.value = _uiState.value.copy(item = updated)
                }
            }
        }
    }

    /**
     * 恢复聊天历史并返回消息列表
     */
    private fun restoreChatHistory(detailList: List<ASRResult>): MutableList<ChatMessage> {
        // The restore below matches entries by position: entry i of item.chat is taken to be
        // loadedMessages[i]. Message ids come from the parsed messages, not from the stored JSON.
        val loadedMessages = ChatHistoryManager.parseChatHistory(item.chat).toMutableList()
        
        // 检查 aiResponses 映射是否已初始化
        if (aiResponses == null) {
            android.util.Log.w(logTag, "aiResponses 为 null，重新初始化")
        }
        
        // 恢复每个 AI 消息的 llmResponse
        if (item.chat != null) {
            android.util.Log.d(logTag, "开始恢复 aiResponses，chat 大小: ${item.chat?.size}, loadedMessages 大小: ${loadedMessages.size}")
            
            // Only entries whose message is not from the user are read. An entry is kept only when
            // it is a JSON object with a non-null llmResponse. Plain-text entries, such as the
            // "role: content" fallback persistChatHistory can write, fail to parse or are not
            // objects, and are skipped.
            item.chat?.forEachIndexed { index, chatString ->
                // 找到对应的消息 ID（通过索引匹配）
                if (index < loadedMessages.size) {
                    val messageId = loadedMessages[index].id
                    val isFromUser = loadedMessages[index].isFromUser
                    
                    // 只处理 AI 消息
                    if (!isFromUser) {
                        // The try sits inside each entry, so one malformed entry is logged and the
                        // rest still restore.
                        try {
                            val jsonElement = com.google.gson.JsonParser.parseString(chatString)
                            if (jsonElement.isJsonObject) {
                                val jsonObject = jsonElement.asJsonObject
                                if (jsonObject.has("llmResponse") && !jsonObject.get("llmResponse").isJsonNull) {
                                    val llmResponse = gson.fromJson(jsonObject.get("llmResponse"), LLMGenerationResponse::class.java)
                                    if (llmResponse != null) {
                                        // 检查 aiResponses 映射不为 null
                                        if (aiResponses != null) {
                                            aiResponses[messageId] = llmResponse
                                            android.util.Log.d(logTag, "成功恢复消息 $messageId 的 llmResponse，segmentIds: ${llmResponse.segmentIds?.size ?: 0}")
                                        } else {
                                            android.util.Log.w(logTag, "aiResponses 为 null，无法保存消息 $messageId 的 llmResponse")
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(logTag, "解析消息 $index 的 llmResponse 失败: ${e.message}")
                        }
                    }
                }
            }
            
            android.util.Log.d(logTag, "aiResponses 恢复完成，共 ${aiResponses?.size ?: 0} 条")
        } else {
            android.util.Log.d(logTag, "item.chat 为 null，无法恢复 aiResponses")
        }
        
        // 如果没有聊天历史，添加欢迎消息
        if (loadedMessages.isEmpty()) {
            // The welcome text depends on whether a transcript was parsed. With segments, it
            // offers help with this conversation; with none, it is a general greeting. The welcome
            // is shown but only stored once persistChatHistory runs.
            if (detailList.isNotEmpty()) {
                loadedMessages.add(
                    ChatMessage(
                        content = "关于这段对话，我可以提供什么帮助？",
                        isFromUser = false
                    )
                )
            } else {
                loadedMessages.add(
                    ChatMessage(
                        content = "Hi～我是你的专属智能助手拾光记！✨ 很高兴第一次和你见面～不管是想查找启蒙早教小技巧，还是化解育儿小困难，随时喊我就好。让我来猜猜你想问些什么吧😊",
                        isFromUser = false
                    )
                )
            }
        }
        
        // The caller publishes this list as chatMessages. It is the same list the follow-up fetch
        // in loadDetail walks.
        return loadedMessages
    }

    /**
     * Sets isLoading, parses the transcript, restores the chat, then publishes all three. A nested
     * coroutine afterwards fetches the referenced ASRClassify records for each restored AI answer.
     */
    private fun loadDetail() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            // parse detail
            val detailList = item.detail?.takeIf { it.isNotEmpty() }?.let { parseASRResultsFromRawText(it) } ?: emptyList()
            
            // 恢复聊天历史
            val loadedMessages = restoreChatHistory(detailList)

            _uiState.value = _uiState.value.copy(
                isLoading = false,
                detailList = detailList,
                chatMessages = loadedMessages
            )
            
            // 加载每个消息的 ASRClassify 对象
            viewModelScope.launch {
                // Messages are fetched one after another inside one coroutine. Each result is
                // patched into the current chatMessages, not the captured list, so a message sent
                // in the meantime is not lost.
                loadedMessages.forEach { message ->
                    if (!message.isFromUser) {
                        try {
                            val llmResponse = aiResponses?.get(message.id)
                            if (llmResponse != null && !llmResponse.segmentIds.isNullOrEmpty()) {
                                try {
                                    val asrClassifys = StreamingChatService.getInstance(context).fetchClassifyDetails(llmResponse.segmentIds)
                                    val updatedMessages = _uiState.value.chatMessages.toMutableList()
                                    // Looks the message up by id rather than by index, because the
                                    // list may have grown since loading. A removed message gives
                                    // -1 and is only logged.
                                    val messageIndex = updatedMessages.indexOfFirst { it.id == message.id }
                                    if (messageIndex != -1) {
                                        updatedMessages[messageIndex] = updatedMessages[messageIndex].copy(asrClassifys = asrClassifys)
                                        _uiState.value = _uiState.value.copy(chatMessages = updatedMessages)
                                        android.util.Log.d(logTag, "成功加载消息 ${message.id} 的 ASRClassify，共 ${asrClassifys.size} 个")
                                    } else {
                                        android.util.Log.w(logTag, "未找到消息 ID: ${message.id}")
                                    }
                                } catch (e: Exception) {
                                    android.util.Log.w(logTag, "加载消息 ${message.id} 的 ASRClassify 失败: ${e.message}")
                                }
                            } else {
                                android.util.Log.d(logTag, "消息 ${message.id} 没有 segmentIds")
                            }
                        } catch (e: NullPointerException) {
                            android.util.Log.w(logTag, "访问 aiResponses 时出现空指针异常，消息 ID: ${message.id}, 错误: ${e.message}")
                        } catch (e: Exception) {
                            android.util.Log.w(logTag, "处理消息 ${message.id} 时出现异常: ${e.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts two collectors: one follows position to update progress and the highlighted segment,
     * the other resets the display when playback of this item ends.
     */
    private fun observePlaybackFlows() {
        viewModelScope.launch {
            // Reads currentItemIdFlow.value at each position emission, so the id check uses
            // whatever is playing at that moment.
            playbackController.positionFlow.collect { pos ->
                // 仅当当前播放的是本Item才更新
                playbackController.currentItemIdFlow.value?.let { currentId ->
                    if (currentId == classKey || (currentId.startsWith("ASR_RES_") && currentId.contains("_${item.startTime}_")) ) {
                        _position.value = pos.toDouble()
                        val dur = _durationFlow.value
                        // The duration check prevents dividing by zero. For example, pos 2000 with
                        // a duration of 4000 gives a progress of 0.5.
                        if (dur > 0) _progress.value = (pos.toDouble() / dur.toDouble()).toFloat()
                        
                        // 根据当前播放的ASR_RES_*更新selectedIndex
                        val detailList = _uiState.value.detailList
                        // Highlighting only follows ASR_RES_ playback. Whole-item playback under
                        // classKey leaves selectedIndex alone.
                        if (detailList.isNotEmpty() && currentId.startsWith("ASR_RES_")) {
                            // 从当前id中提取startTimeMs
                            val parts = currentId.split("_")
                            if (parts.size >= 5) {
                                try {
                                    val startTimeMs = parts[4].toIntOrNull()
                                    if (startTimeMs != null) {
                                        // 播放位置从片段起点算起：找起点不晚于 stMs + 位置 的最后一段
                                        val index = detailList.indexOfLast { it.stMs <= startTimeMs + pos }
                                        if (index != -1) {
                                            _selectedIndex.value = index
                                        }
                                    }
                                } catch (e: Exception) {
                                    // 忽略解析错误
                                }
                            }
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            // Only events with a positive timestamp that match this item reset position and
            // progress to zero. Duration is not touched.
            playbackController.playbackEndedFlow.collect { event ->
                val currentId = event.itemId
                val matches = currentId?.let { it == classKey || (it.startsWith("ASR_RES_") && it.contains("_${item.startTime}_")) } ?: false
                // 仅当事件携带有效时间戳且匹配当前条目时重置
                if (event.timestamp > 0 && matches) {
                    _position.value = 0.0
                    _progress.value = 0f
                }
            }
        }
    }

    // Detail parsing helpers
    private fun parseASRResultsFromRawText(rawText: String): List<ASRResult> {
        // Each non-blank trimmed line is one chunk, and chunks that parseASRChunk rejects are
        // dropped.
        val chunks = rawText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        return chunks.mapNotNull { parseASRChunk(it) }
    }

    /**
     * Fields are split on "::" as st::et::speaker::text. The first is start ms, the second end ms,
     * the speaker is the last "_" piece of the second-to-last field, and the text follows the last
     * "|" of the final field. E.g. "1500::2300::x_A::t|hi" gives stMs 1500, etMs 2300, speaker "A",
     * text "hi". Non-numeric times become 0, and a blank speaker or text drops the line.
     */
    private fun parseASRChunk(chunk: String): ASRResult? {
        val parts = chunk.split("::")
        if (parts.size < 2) return null
        val stMs = parts.first().toIntOrNull() ?: 0
        val etMs = parts.getOrElse(1) { "0" }.toIntOrNull() ?: 0
        // With exactly two fields, the second-to-last field is the start time itself. For example,
        // "1500::hi" gives speaker "1500", text "hi" and etMs 0.
        val speaker = parts[parts.size - 2].split("_").lastOrNull() ?: parts[parts.size - 2]
        val text = parts.last().split("|").lastOrNull() ?: parts.last()
        if (speaker.isBlank() || text.isBlank()) return null
        return ASRResult(
            userId = item.userId,
            startTime = item.startTime,
            speaker = speaker,
            stMs = stMs,
            etMs = etMs,
            text = text
        )
    }

    /**
     * Rebuilds the whole of item.chat from the current messages, leaving out follow-up messages.
     * Each message is stored as a StoredChatMessage JSON string, and AI messages carry their
     * aiResponses entry. uiState.item is updated before the server sync is launched.
     */
    private fun persistChatHistory() {
        val messages = _uiState.value.chatMessages.filter { !it.isFollowUp }
        val chatHistory = messages.map { message ->
            val llmResponse = try {
                if (!message.isFromUser) {
                    aiResponses?.get(message.id)
                } else {
                    null
                }
            } catch (e: NullPointerException) {
                Log.w(logTag, "访问 aiResponses 时出现空指针异常，消息 ID: ${message.id}")
                null
            } catch (e: Exception) {
                Log.w(logTag, "访问 aiResponses 时出现异常，消息 ID: ${message.id}, 错误: ${e.message}")
                null
            }
            // The timestamp is stored as a UTC string, which is the same format timestampFormat
            // defines.
            val iso: String = timestampFormat.format(message.timestamp)
            val record = StoredChatMessage(
                isFromUser = message.isFromUser,
                content = message.content,
                timestamp = iso,
                llmResponse = llmResponse
            )
            // If serialization fails, that message is saved as plain "role: content" text.
            // restoreChatHistory then restores its text but not its llmResponse.
            try {
                gson.toJson(record)
            } catch (e: Exception) {
                Log.w(logTag, "序列化聊天记录失败，回退为纯文本保存: ${message.content}", e)
                val rolePrefix = if (message.isFromUser) "用户" else "AI"
                "$rolePrefix: ${message.content}"
            }
        }

        // When every message is a follow-up, nothing is saved and the item keeps its old chat.
        if (chatHistory.isEmpty()) {
            Log.d(logTag, "没有有效的聊天记录需要保存")
            return
        }

        // Starts from the latest uiState.item so earlier keyword, summary or note edits are kept
        // in the copy.
        val baseItem = _uiState.value.item ?: item
        val updatedItem = baseItem.copy(chat = chatHistory)
        
        // 更新本地状态
        _uiState.value = _uiState.value.copy(item = updatedItem)
        
        // 同步到服务器
        viewModelScope.launch {
            try {
                // A failed sync is only logged. The local state already holds the new chat.
                updatedItem.syncChatToServer(context)
                Log.d(logTag, "聊天记录保存成功，共 ${chatHistory.size} 条消息")
            } catch (e: Exception) {
                Log.e(logTag, "聊天记录保存失败: ${e.message}", e)
            }
        }
    }

    /**
     * Streams one answer into the message at assistantIndex and merges the chunks into one
     * LLMGenerationResponse saved under messageId. Most fields keep the last non-null value, while
     * the answer text is concatenated. For example, chunks "Hel" and "lo" give "Hello", and
     * success becomes false once any chunk fails.
     */
    private suspend fun streamAnswer(query: String, assistantIndex: Int, messageId: String) {
        _uiState.value = _uiState.value.copy(isStreaming = true)
        streamIndex = assistantIndex
        answerBuffer = ""
        
        // 聚合流式响应的最终数据
        var finalSuccess = true
        var finalMessage = ""
        var finalTimeRange: LLMGenerationResponse.TimeRange? = null
        var finalGeneratedAnswer = ""
        var finalDisclaimer: String? = null
        var finalSegmentIds: List<String>? = null
        var finalDocumentIds: List<String> = emptyList()
        var finalRecommendedQuestions: List<String>? = null
        var finalReferenceInfo: List<Map<String, String>>? = null
        var finalSessionId: String? = null
        
        try {
            // Sends the query, a fixed category string and the transcript lines from
            // buildSegmentText. The transcript is null when there are no segments.
            StreamingChatService
                .getInstance(context)
                .streamLLMResponse(query, "育儿知识", buildSegmentText())
                .collect { response ->
                    if (!response.success) finalSuccess = false
                    if (response.message.isNotEmpty()) finalMessage = response.message
                    if (response.timeRange != null) finalTimeRange = response.timeRange
                    if (response.disclaimer != null) finalDisclaimer = response.disclaimer
                    if (response.segmentIds != null) {
                        finalSegmentIds = response.segmentIds
                        // The segment ids double as the document ids fetched once the stream ends.
                        finalDocumentIds = response.segmentIds
                    }
                    if (response.recommendedQuestions != null) finalRecommendedQuestions = response.recommendedQuestions
                    if (response.referenceInfo != null) finalReferenceInfo = response.referenceInfo
                    if (response.sessionId != null) finalSessionId = response.sessionId
                    if (response.generatedAnswer != null) finalGeneratedAnswer += response.generatedAnswer
                    
                    // 更新 UI 消息内容
                    val list = _uiState.value.chatMessages.toMutableList()
                    // The message is updated by position. The bounds check skips updates if the
                    // list has shrunk below that index.
                    if (assistantIndex < list.size) {
                        var msg = list[assistantIndex]
                        if (response.generatedAnswer != null) {
                            msg = msg.copy(content = msg.content + response.generatedAnswer)
                            answerBuffer += response.generatedAnswer
                        }
                        if (response.disclaimer != null) msg = msg.copy(disclaimer = response.disclaimer)
                        if (response.referenceInfo != null) msg = msg.copy(referenceInfo = response.referenceInfo)
                        if (response.recommendedQuestions != null) msg = msg.copy(recommendedQuestions = response.recommendedQuestions)
                        list[assistantIndex] = msg
                        _uiState.value = _uiState.value.copy(chatMessages = list)
                    }
                }
            
            // 获取文档的完整信息
            var asrClassifys: List<ASRClassify> = emptyList()
            // Document details are fetched once after the stream completes. A failure leaves
            // asrClassifys empty, and the answer still completes.
            if (finalDocumentIds.isNotEmpty()) {
                try {
                    android.util.Log.d(logTag, "开始获取文档详情，documentIds 数量: ${finalDocumentIds.size}")
                    asrClassifys = StreamingChatService.getInstance(context)
                        .fetchClassifyDetails(finalDocumentIds)
                    android.util.Log.d(logTag, "成功获取文档详情，共 ${asrClassifys.size} 个 ASRClassify")
                } catch (e: Exception) {
                    android.util.Log.w(logTag, "获取文档详情失败: ${e.message}", e)
                }
            } else {
                android.util.Log.d(logTag, "没有 documentIds，跳过获取文档详情")
            }
            
            // 完成流式输出
            _uiState.value = _uiState.value.copy(isStreaming = false)
            val finalList = _uiState.value.chatMessages.toMutableList()
            if (assistantIndex < finalList.size) {
                val current = finalList[assistantIndex]
                finalList[assistantIndex] = current.completeStreaming().let {
                    val base = if (it.content.isEmpty()) it.copy(content = "抱歉，未能生成回答") else it
                    base.copy(isStreaming = false, isComplete = true, asrClassifys = asrClassifys)
                }
                android.util.Log.d(logTag, "更新消息 ${finalList[assistantIndex].id} 的 asrClassifys，共 ${asrClassifys.size} 个")
                
                // 构建最终的 LLMGenerationResponse（聚合所有流式数据）
                val finalResponse = LLMGenerationResponse(
                    success = finalSuccess,
                    message = finalMessage,
                    timeRange = finalTimeRange,
                    generatedAnswer = if (finalGeneratedAnswer.isNotEmpty()) finalGeneratedAnswer else finalList[assistantIndex].content,
                    disclaimer = finalDisclaimer,
                    segmentIds = finalSegmentIds,
                    recommendedQuestions = finalRecommendedQuestions,
                    referenceInfo = finalReferenceInfo,
                    sessionId = finalSessionId
                )
                if (aiResponses != null) {
                    // Keyed by the message id, so persistChatHistory writes this response into the
                    // saved JSON and a later restore can find it.
                    aiResponses[messageId] = finalResponse
                } else {
                    android.util.Log.w(logTag, "aiResponses 为 null，无法保存消息 $messageId 的 finalResponse")
                }
                
                _uiState.value = _uiState.value.copy(chatMessages = finalList)
                // Only the success and cancel paths save the chat. The error path below updates
                // the UI only.
                persistChatHistory()
            }
        } catch (e: CancellationException) {
            // Cancellation keeps any partial text, replaces blank content with a cancelled marker
            // and saves the chat.
            android.util.Log.d(logTag, "流式输出已取消")
            _uiState.value = _uiState.value.copy(isStreaming = false)
            val finalList = _uiState.value.chatMessages.toMutableList()
            if (assistantIndex < finalList.size) {
                val current = finalList[assistantIndex]
                finalList[assistantIndex] = current.copy(
                    content = if (current.content.trim().isEmpty()) "已取消" else current.content,
                    isStreaming = false,
                    isComplete = true
                )
                _uiState.value = _uiState.value.copy(chatMessages = finalList)
                persistChatHistory()
            }
        } catch (e: Exception) {
            // The error path replaces the message content with the exception message. It does not
            // save the chat or record an aiResponses entry.
            android.util.Log.e(logTag, "Streaming error", e)
            _uiState.value = _uiState.value.copy(isStreaming = false)
            val finalList = _uiState.value.chatMessages.toMutableList()
            if (assistantIndex < finalList.size) {
                finalList[assistantIndex] = finalList[assistantIndex].completeStreaming().copy(content = "抱歉，发生了错误：${e.message}")
                _uiState.value = _uiState.value.copy(chatMessages = finalList)
            }
        } finally {
            // Runs on every exit path, so no stale index or buffer survives the stream.
            streamIndex = null
            answerBuffer = ""
        }
    }

    /**
     * Clears isStreaming, cancels the job and disconnects the service. It then finalizes the
     * newest message still marked as streaming and saves the chat.
     */
    private fun cancelStreaming() {
        _uiState.value = _uiState.value.copy(isStreaming = false)
        streamingJob?.cancel()
        streamingJob = null
        StreamingChatService.getInstance(context).disconnect()
        val updatedMessages = _uiState.value.chatMessages.toMutableList()
        // indexOfLast picks the newest streaming message. When none is found, -1 skips both the
        // update and the save.
        val index = updatedMessages.indexOfLast { it.isStreaming }
        if (index != -1) {
            updatedMessages[index] = updatedMessages[index].completeStreaming()
            if (updatedMessages[index].content.trim().isEmpty()) {
                updatedMessages[index] = updatedMessages[index].copy(content = "已取消")
            }
            _uiState.value = _uiState.value.copy(chatMessages = updatedMessages)
            persistChatHistory()
        }
        streamIndex = null
        answerBuffer = ""
    }

    /**
     * Joins segments as "speaker：text" lines with a full-width colon. For example, A "hi" and B
     * "yo" give "A：hi\nB：yo".
     */
    private fun buildSegmentText(): String? {
        val segments = _uiState.value.detailList
        if (segments.isEmpty()) return null
        return segments.joinToString(separator = "\n") { formatSpeaker(it) }
    }
    
    private fun formatSpeaker(segment: ASRResult): String = "${segment.speaker}：${segment.text}"

    // 模拟波形生成
    private fun initWaveform() {
        val samples = ArrayList<Float>(100)
        // Each of the 100 values is a random integer from 20 to 80 inclusive divided by 100, so
        // every value lies between 0.20 and 0.80.
        repeat(100) { samples.add(((20..80).random()) / 100f) }
        _waveform.value = samples
    }

    // UI API methods (delegate to controller)
    fun selectNext() {
        val list = _uiState.value.detailList
        if (list.isEmpty()) return
        val cur = _selectedIndex.value ?: -1
        if (cur < list.size - 1) {
            val next = cur + 1
            playbackController.playAsrRange(list, next)
            _selectedIndex.value = next
        }
    }
    fun selectPrevious() {
        val list = _uiState.value.detailList
        if (list.isEmpty()) return
        // With no selection, cur is 0, so nothing plays. Moving back needs an index of 1 or more.
        val cur = _selectedIndex.value ?: 0
        if (cur > 0) {
            val prev = cur - 1
            playbackController.playAsrRange(list, prev)
            _selectedIndex.value = prev
        }
    }
    fun resetPlaybackSpeed() { playbackController.setNormalSpeed() }
    /**
     * Only an exact classKey match counts as current here, unlike playbackState, which also
     * accepts ASR_RES_ ids for this item.
     */
    fun resetProgressIfNotPlaying() {
        // 如果当前播放项不是本Item，则重置显示为0，总时长取Classify跨度
        val currentId = playbackController.currentItemIdFlow.value
        val isCurrent = currentId == classKey
        if (!isCurrent) {
            _position.value = 0.0
            _progress.value = 0f
            _durationFlow.value = (item.et - item.st).coerceAtLeast(0).toDouble()
        }
    }
    /**
     * Delegates the backward seek to the player. The seek distance is set by the player, not here.
     */
    fun rewind5Seconds() { playbackController.seekBackward() }
    
    /**
     * 更新关键词并同步到服务器
     */
    fun updateKeywords(newKeywords: String) {
        // 拆分关键词字符串为列表
        val keywordList = newKeywords.split("，", ",", " ")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        
        // Keywords are split on "，", "," and spaces with empties dropped, e.g. "早教，睡眠, 辅食" gives
        // [早教, 睡眠, 辅食].
        val baseItem = _uiState.value.item ?: item
        // The keyword list replaces the old one completely.
        val updatedItem = baseItem.copy(keyWords = keywordList)
        
        // 更新本地状态
        _uiState.value = _uiState.value.copy(item = updatedItem)
        
        // 同步到服务器
        viewModelScope.launch {
            // The server sync runs before the repository save in the same coroutine, so an
            // exception from the sync skips the save.
            updatedItem.syncKeywordsToServer(context, keywordList)
            ClassifyRepository.saveClassify(updatedItem)
        }
    }
    
    /**
     * 更新总结并同步到服务器
     */
    fun saveSummary(summary: String) {
        // Like updateKeywords, the state is updated locally first, then the sync and repository
        // save run in one coroutine.
        val baseItem = _uiState.value.item ?: item
        val updatedItem = baseItem.copy(smr = summary)
        
        // 更新本地状态
        _uiState.value = _uiState.value.copy(item = updatedItem)
        
        // 同步到服务器
        viewModelScope.launch {
            // The summary is sent to the server under the field key "SMR".
            updatedItem.syncToServer(context, mapOf("SMR" to summary))
            ClassifyRepository.saveClassify(updatedItem)
        }
    }
    
    /**
     * 更新note并同步到服务器
     */
    fun saveNote(note: String) {
        // Follows the same order as saveSummary: local state, then server sync, then repository
        // save.
        val baseItem = _uiState.value.item ?: item
        val updatedItem = baseItem.copy(note = note)
        
        // 更新本地状态
        _uiState.value = _uiState.value.copy(item = updatedItem)
        
        // 同步到服务器
        viewModelScope.launch {
            updatedItem.syncNoteToServer(context)
            ClassifyRepository.saveClassify(updatedItem)
        }
    }
    
    /**
     * The Double position is truncated to whole milliseconds.
     */
    fun seekTo(positionMs: Double) { playbackController.seekTo(positionMs.toLong()) }

    /**
     * Blank input is ignored. The assistant placeholder's index and id are captured before the
     * launch, and streamAnswer updates by that index, so later messages must be appended rather
     * than inserted before it.
     */
    fun sendMessage(content: String) {
        // 如果正在流式输出，取消当前输出并不发送新消息
        if (_uiState.value.isStreaming) { cancelStreaming(); return }
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return
        val userMessage = ChatMessage(content = trimmed, isFromUser = true)
        val currentMessages = _uiState.value.chatMessages.toMutableList()
        currentMessages.add(userMessage)
        
        // 创建 AI 消息并记录其 ID
        val aiMessage = ChatMessage.createStreamingMessage(isFromUser = false)
        val aiMessageId = aiMessage.id
        currentMessages.add(aiMessage)
        val aiMessageIndex = currentMessages.lastIndex
        
        // isStreaming is set here, before the coroutine starts, so a second send right away is
        // treated as a cancel request.
        _uiState.value = _uiState.value.copy(chatMessages = currentMessages, isStreaming = true)
        answerBuffer = ""
        streamIndex = aiMessageIndex
        // 清空助手占位内容
        val clearedMessages = _uiState.value.chatMessages.toMutableList()
        if (aiMessageIndex < clearedMessages.size) {
            // Clears any preset placeholder text so streamed chunks append to an empty string.
            clearedMessages[aiMessageIndex] = clearedMessages[aiMessageIndex].copy(content = "")
            _uiState.value = _uiState.value.copy(chatMessages = clearedMessages)
        }
        // The job is kept so cancelStreaming can stop it.
        streamingJob = viewModelScope.launch { streamAnswer(trimmed, aiMessageIndex, aiMessageId) }
    }

    /**
     * Stops the player whatever it is playing, then resets position, progress and duration to this
     * item's span.
     */
    fun resetPlayback() {
        playbackController.stop(); _position.value = 0.0; _progress.value = 0f
        _durationFlow.value = (item.et - item.st).coerceAtLeast(0).toDouble()
    }

    /**
     * The new list drives both the transcript sent with chat questions and the index used for
     * playback highlighting.
     */
    fun updateSegments(newList: List<ASRResult>) { _uiState.value = _uiState.value.copy(detailList = newList) }

    /**
     * Cancelling the stream may save a partial answer before playback is stopped.
     */
    override fun onCleared() { super.onCleared(); cancelStreaming(); resetPlayback() }
    
    /**
     * Switches the player to double speed rather than seeking.
     */
    fun fastForward() { 
        playbackController.setDoubleSpeed() 
    }
    
    /**
     * Switches the player to half speed rather than seeking back.
     */
    fun fastRewind() { 
        playbackController.setHalfSpeed() 
    }
    
    fun forward5Seconds() { 
        playbackController.seekForward() 
    }
    
    /**
     * 切换播放/暂停状态
     */
    fun togglePlayback() {
        // Uses the same id match as playbackState. If this item is loaded, it toggles play and
        // pause; otherwise it plays the whole item and clears the segment highlight.
        val currentId = playbackController.currentItemIdFlow.value
        val isCurrent = currentId?.let { it == classKey || (it.startsWith("ASR_RES_") && it.contains("_${item.startTime}_")) } ?: false
        if (isCurrent) {
            // 当前segment已加载，直接切换播放状态
            playbackController.togglePlayback()
        } else {
            // 当前segment未加载，加载这个segment并开始播放
            playbackController.playClassify(item)
            // 重置selectedIndex，因为这是整个classify的播放
            _selectedIndex.value = null
        }
    }
}
