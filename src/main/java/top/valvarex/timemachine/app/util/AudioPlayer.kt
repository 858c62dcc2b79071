/*
 * Plays clipped time ranges of recorded audio through one shared, lazily built ExoPlayer. It plays
 * a locally cached copy when one exists; otherwise it streams from the storage host and downloads
 * a copy in the background for later use. The public play methods build an item id and URL from
 * ASR records. If the id matches the current one they toggle pause and resume; otherwise they hand
 * off to playSegment, which stops the old item, clips a new MediaItem and starts it on the main
 * thread. Player listener callbacks and a 50 ms polling coroutine feed loading, playing, position,
 * duration, error and ended state into StateFlows for the UI.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.Collections
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult

/**
 * Reached only through getInstance, so all callers share one player, one set of flows and one
 * cache directory.
 */
class AudioPlayer private constructor(context: Context) {
    /**
     * Keeping only the application context lets this process-wide object hold a Context without
     * keeping an Activity alive.
     */
    private val appContext = context.applicationContext
    
    companion object {
        @Volatile
        private var instance: AudioPlayer? = null
        fun getInstance(context: Context): AudioPlayer {
            // Double-checked locking. The @Volatile read avoids locking once the instance exists,
            // and the second null check inside synchronized stops two racing threads from both
            // constructing one.
            return instance ?: synchronized(this) {
                instance ?: AudioPlayer(context.applicationContext).also { instance = it }
            }
        }
    }

    // 录音文件所在的存储服务地址（资源 audio_storage_url）
    private val audioHost: String
        get() = appContext.getString(R.string.audio_storage_url).trimEnd('/')

    // ----------- Multi-Cache Configuration -----------
    // 1. 音频文件缓存目录
    private val audioCacheDir: File by lazy {
        // getExternalFilesDir returns null when external storage is unavailable, so the code falls
        // back to a same-named folder under internal filesDir.
        val externalDir = appContext.getExternalFilesDir("AudioRecord")
        externalDir ?: File(appContext.filesDir, "AudioRecord")
    }

    // 2. 声纹文件目录
    private val voicePrintDir: File by lazy {
        val externalDir = appContext.getExternalFilesDir("VoicePrint")
        externalDir ?: File(appContext.filesDir, "VoicePrint")
    }

    // 3. OkHttp 客户端
    private val httpClient: OkHttpClient by lazy {
        // A single client is shared by all background downloads.
        OkHttpClient()
    }

    // ----------- State & Resources -----------
    private val downloadingUrls = Collections.synchronizedSet(mutableSetOf<String>())
    
    /**
     * Stays null until ensurePlayer builds it, and goes back to null after releasePlayer. The next
     * play or resume then builds a fresh player.
     */
    private var player: ExoPlayer? = null
    
    // StateFlows for UI sync
    private val _currentItemId = MutableStateFlow<String?>(null)
    private val _positionMs = MutableStateFlow<Long>(0L)
    private val _durationMs = MutableStateFlow<Long>(0L)
    private val _isPlaying = MutableStateFlow(false)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    // 位置轮询任务
    private var positionJob: Job? = null

    // 当前播放片段信息
    private var playStartMs: Long = 0L

    // Scope for playback coroutines
    private val playScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ----------- Public Flow Accessors -----------
    val playingFlow: StateFlow<Boolean> = _isPlaying.asStateFlow()
    val loadingFlow: StateFlow<Boolean> = _isLoading.asStateFlow()
    val errorFlow: StateFlow<String?> = _error.asStateFlow()
    val currentItemIdFlow: StateFlow<String?> = _currentItemId.asStateFlow()
    val positionFlow: StateFlow<Long> = _positionMs.asStateFlow()
    val durationFlow: StateFlow<Long> = _durationMs.asStateFlow()

    /**
     * 播放结束事件 Flow，用于通知 UI 某个特定 itemId 的播放已结束
     */
    private val _playbackEnded = MutableStateFlow(PlaybackEndedEvent(null, 0L))
    /**
     * StateFlow drops values equal to the current one, and the data class compares by fields. The
     * timestamp therefore makes two endings of the same itemId arrive as distinct events.
     */
    val playbackEndedFlow: StateFlow<PlaybackEndedEvent> = _playbackEnded.asStateFlow()

    data class PlaybackEndedEvent(
        val itemId: String?,
        val timestamp: Long
    )

    /**
     * Reading the lazy directories here forces their creation at construction. The mkdirs results
     * are not checked.
     */
    init {
        // 初始化缓存目录
        if (!audioCacheDir.exists()) {
            audioCacheDir.mkdirs()
        }
        if (!voicePrintDir.exists()) {
            voicePrintDir.mkdirs()
        }
    }



    // ----------- Helper Methods -----------

    /**
     * 查找 URL 对应的本地缓存文件：先按完整文件名，再按不含扩展名的文件名匹配
     */
    private fun findCachedAudio(url: String): File? {
        val fileName = Uri.parse(url).lastPathSegment ?: return null
        val exactFile = File(audioCacheDir, fileName)
        if (exactFile.exists()) {
            return exactFile
        }
        // The base-name fallback lets "42_100.m4a" match a cached "42_100.wav", and the first
        // match in listFiles order wins. A temporary "42_100.m4a.download" has base name
        // "42_100.m4a", so it never matches.
        val baseName = File(fileName).nameWithoutExtension
        val files = audioCacheDir.listFiles() ?: return null
        for (file in files) {
            if (file.nameWithoutExtension == baseName) {
                return file
            }
        }
        return null
    }

    // ----------- Core Play Logic -----------

    private fun playSegment(url: String, startMs: Long, endMs: Long, itemId: String) {
        // 如果是同一个 item 且只是重复点击，交给上层判断（playClassify/playAsrResult）
        // 这里只负责强制停止并重新播放给定参数
        stopPlayback()
        // The player must exist before it is read on the next line; the null return covers the
        // case where ensurePlayer left none.
        ensurePlayer()
        
        val p = player ?: return
        
        // These flows are set synchronously, before the coroutine runs, so the UI sees loading and
        // the new id at once. The play methods also compare against _currentItemId to decide
        // between toggling and restarting.
        _isLoading.value = true
        _currentItemId.value = itemId
        _error.value = null
        _durationMs.value = 0L
        playStartMs = startMs
        
        // Runs on the Main dispatcher of playScope, so the player calls below happen on the main
        // thread.
        playScope.launch {
            try {
                // 1. 优先播放本地缓存文件
                val cachedFile = findCachedAudio(url)
                // The extra exists() check repeats findCachedAudio's result in case the file
                // disappeared in between.
                val uri = if (cachedFile != null && cachedFile.exists()) {
                    AppLogger.d("播放本地缓存: ${cachedFile.name}", LogCategory.AUDIO)
                    Uri.fromFile(cachedFile)
                } else {
                     AppLogger.d("播放网络流: $url", LogCategory.AUDIO)
                     
                     // 播放同时触发后台全量下载
                     val urlName = Uri.parse(url).lastPathSegment
                     if (urlName != null) {
                         val targetFile = File(audioCacheDir, urlName)
                         downloadAudio(url, targetFile)
                     }
                     
                     Uri.parse(url)
                }
                
                // 2. 构造 MediaItem (启用 ClippingConfiguration)
                
                // 起点不早于终点时视为无效范围；endMs 为 0 代表播放到文件结尾
                if (startMs * 1000 >= endMs * 1000 && endMs != 0L) {
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                        _error.value = "无效的播放时间范围"
                    }
                    return@launch
                }

                val mediaItemBuilder = MediaItem.Builder().setUri(uri)
                
                // 3. 裁剪播放区间
                val clippingBuilder = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    // endMs <= 0 时设为 MIN_VALUE，播放到文件结尾
                    .setEndPositionMs(if (endMs <= 0L) Long.MIN_VALUE else endMs)
                    .setStartsAtKeyFrame(true)
                
                // The clipping configuration restricts what the player loads to the requested
                // range.
                val mediaItem = mediaItemBuilder
                    .setClippingConfiguration(clippingBuilder.build())
                    .build()

                // 4. 在主线程设置 Player
                withContext(Dispatchers.Main) {
                    AppLogger.d("ExoPlayer 准备设置 MediaItem 并播放: ${mediaItem.localConfiguration?.uri}", LogCategory.AUDIO)
                    // setMediaItem replaces whatever item was set, and prepare must come before
                    // play for loading to begin. _isPlaying is set ahead of the listener, which
                    // corrects it in onIsPlayingChanged. _isLoading is cleared later by
                    // STATE_READY.
                    p.setMediaItem(mediaItem)
                    p.prepare()
                    p.play()
                    _isPlaying.value = true
                }
                AppLogger.d("开始播放片段: ${startMs}ms - ${endMs}ms (ID: $itemId)", LogCategory.AUDIO)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                    _error.value = "准备播放失败: ${e.message}"
                }
                AppLogger.e("准备播放失败: ${e.message}", LogCategory.AUDIO)
            }
        }
    }

    /**
     * Release frees the decoder and audio resources. Nulling the field makes ensurePlayer build a
     * new instance rather than reuse a released one.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * 启动位置轮询，每 50ms 同步一次播放位置
     */
    private fun startPositionPolling() {
        // Cancelling first keeps at most one polling loop alive, even if onIsPlayingChanged(true)
        // fires repeatedly.
        cancelPositionJob()
        positionJob = playScope.launch {
            // The loop ends only by cancellation, which takes effect at delay.
            while (true) {
                val p = player
                // Position updates only while the player is playing, so a paused item keeps its
                // last polled position in the flow.
                if (p != null && p.isPlaying) {
                    _positionMs.value = p.currentPosition
                    // 同时更新 duration（未知时跳过）
                    val d = p.duration
                    // Duration reads C.TIME_UNSET until the media is known; publishing it would
                    // show a bogus negative length.
                    if (d != C.TIME_UNSET) {
                        _durationMs.value = d
                    }
                }
                delay(50)
            }
        }
    }

    /**
     * stop plus clearMediaItems leaves the player idle but reusable. Clearing _currentItemId makes
     * the next tap on the same item restart it rather than toggle.
     */
    private fun stopPlayback() {
        player?.let {
            it.stop()
            it.clearMediaItems()
        }
        _isPlaying.value = false
        _currentItemId.value = null
        _isLoading.value = false
        cancelPositionJob()
        _positionMs.value = 0L
        _durationMs.value = 0L
    }

    private fun cancelPositionJob() {
        positionJob?.cancel()
        positionJob = null
    }

    /**
     * Reads _currentItemId, so it must run before stopPlayback clears it, as the STATE_ENDED
     * branch does.
     */
    private fun emitPlaybackEnded() {
        _playbackEnded.value = PlaybackEndedEvent(_currentItemId.value, System.currentTimeMillis())
    }

    // ----------- Offline Download Logic -----------
    
    private fun downloadAudio(url: String, targetFile: File) {
        // Set.add returns false when the URL is already present, so concurrent calls for one URL
        // start a single download. The finally block removes the URL, so a failed download can be
        // retried on a later play.
        if (!downloadingUrls.add(url)) return
        
        // Dispatchers.IO overrides the scope's Main dispatcher for the blocking network call and
        // the file writes.
        playScope.launch(Dispatchers.IO) {
            try {
                AppLogger.d("开始下载音频文件并缓存: $url", LogCategory.AUDIO)
                
                val request = Request.Builder().url(url).build()
                // execute blocks until headers arrive. use closes the response on every exit,
                // including the early return@launch paths.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        AppLogger.e("下载失败，响应码: ${response.code}", LogCategory.AUDIO)
                        return@launch
                    }
                    
                    val body = response.body
                    if (body == null) {
                        AppLogger.e("下载失败，响应体为空", LogCategory.AUDIO)
                        return@launch
                    }
                    
                    // 确保目录存在
                    if (targetFile.parentFile?.exists() == false) {
                        targetFile.parentFile?.mkdirs()
                    }
                    
                    // 使用临时文件下载，下载成功后重命名，避免半成品文件被读取
                    val tmpFile = File(targetFile.parent, "${targetFile.name}.download")
                    
                    tmpFile.outputStream().use { output ->
                        body.byteStream().use { input ->
                            input.copyTo(output)
                        }
                    }
                    
                    // Only a completed stream is renamed into place. If the rename fails, the
                    // temporary file is deleted so no partial copy remains.
                    if (tmpFile.renameTo(targetFile)) {
                        AppLogger.d("音频文件缓存成功: ${targetFile.absolutePath}", LogCategory.AUDIO)
                    } else {
                        AppLogger.e("重命名临时文件失败", LogCategory.AUDIO)
                        tmpFile.delete()
                    }
                }
            } catch (e: Exception) {
                AppLogger.e("下载音频文件异常: ${e.message}", LogCategory.AUDIO)
            } finally {
                downloadingUrls.remove(url)
            }
        }
    }
    
    // ----------- Public API -----------

    private fun ensurePlayer() {
        // The player is built once and then reused for every segment until an error releases it.
        if (player == null) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

            // With handleAudioFocus set, ExoPlayer requests focus and pauses or ducks when focus
            // is lost. setHandleAudioBecomingNoisy pauses it when headphones are unplugged.
            val p = ExoPlayer.Builder(appContext)
                .setAudioAttributes(
                    audioAttributes,
                    /* handleAudioFocus= */ true
                )
                .setHandleAudioBecomingNoisy(true)
                .build()
            
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            _isLoading.value = false
                        }
                        Player.STATE_BUFFERING -> {
                            _isLoading.value = true
                        }
                        Player.STATE_READY -> {
                            _isLoading.value = false
                            // READY also follows every rebuffer, so duration is filled only while
                            // it is still unknown. Values already set by polling are kept.
                            if (_durationMs.value == 0L || _durationMs.value == C.TIME_UNSET) {
                                _durationMs.value = p.duration
                            }
                            AppLogger.d("ExoPlayer 准备就绪，总时长: ${_durationMs.value}ms", LogCategory.AUDIO)
                        }
                        Player.STATE_ENDED -> {
                            AppLogger.d("ExoPlayer 播放结束", LogCategory.AUDIO)
                            // Ending emits the event first, then resets all state, so listeners
                            // get the id that just finished.
                            emitPlaybackEnded()
                            stopPlayback()
                        }
                    }
                }

                // isPlaying goes false on pause, buffering, end and error. Polling therefore stops
                // whenever playback halts and restarts when it resumes.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                    if (isPlaying) {
                        startPositionPolling()
                    } else {
                        cancelPositionJob()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    _isLoading.value = false
                    // The three common I/O failures get fixed messages; any other code falls back
                    // to the exception's message.
                    val errorMessage = when (error.errorCode) {
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "网络连接失败"
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "网络请求超时"
                        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "找不到音频文件"
                        else -> error.localizedMessage ?: "未知错误"
                    }
                    _error.value = "播放出错: $errorMessage"
                    AppLogger.e("ExoPlayer error (${error.errorCode}): ${error.message}", LogCategory.AUDIO)
                    // Resets state, then discards the failed player so the next play builds a
                    // clean one.
                    stopPlayback()
                    releasePlayer()
                }
            })
            
            player = p
        }
    }

    /**
     * Pause keeps the media item and _currentItemId, so tapping the same item again resumes it
     * through togglePlayback.
     */
    fun pausePlayback() {
        player?.pause()
        _isPlaying.value = false
    }

    fun resumePlayback() {
        ensurePlayer()
        val p = player
        // play alone does not load media on an idle player, so prepare is called first in that
        // state.
        if (p != null && p.playbackState == Player.STATE_IDLE) {
            p.prepare()
        }
        player?.play()
        _isPlaying.value = true
    }

    /**
     * Does nothing when no player has been built yet.
     */
    fun togglePlayback() {
        player?.let {
            if (it.isPlaying) {
                pausePlayback()
            } else {
                resumePlayback()
            }
        }
    }

    fun stop() {
        stopPlayback()
    }

    fun setHalfSpeed() {
        setPlaybackSpeed(0.5f)
    }

    fun setNormalSpeed() {
        setPlaybackSpeed(1.0f)
    }

    fun setDoubleSpeed() {
        setPlaybackSpeed(2.0f)
    }

    /**
     * 向前跳转5秒
     */
    fun seekForward() {
        // Moves only when duration is known, and clamps to it. For example, position 58000 with
        // duration 60000 seeks to 60000, not 63000.
        val current = _positionMs.value
        val duration = _durationMs.value
        if (duration > 0) {
            val newPosition = min(current + 5000, duration)
            seekTo(newPosition)
        }
    }

    /**
     * 向后跳转5秒
     */
    fun seekBackward() {
        val current = _positionMs.value
        // Clamped at zero: a position of 3000 seeks to 0.
        val newPosition = maxOf(current - 5000, 0L)
        seekTo(newPosition)
    }

    /**
     * 跳转到指定位置
     * @param position 目标位置（毫秒）
     */
    fun seekTo(position: Long) {
        // The flow is updated right away because polling runs only while playing. Without this, a
        // seek while paused would not show until playback resumed.
        player?.seekTo(maxOf(0L, position))
        _positionMs.value = position
    }

    /**
     * Without a player this does nothing. A player built later starts at ExoPlayer's default speed
     * of 1.0.
     */
    fun setPlaybackSpeed(speed: Float) {
        player?.let {
            it.setPlaybackParameters(PlaybackParameters(speed))
            AppLogger.d("设置播放速度: ${speed}x", LogCategory.AUDIO)
        }
    }

    fun playClassify(item: ASRClassify) {
        // The id includes st and et, so the same record played at another range counts as a
        // different item and restarts rather than toggles.
        val itemId = "ASR_CLS_${item.id}_${item.st}_${item.et}"
        
        // 1. 去重/切换逻辑
        if (_currentItemId.value == itemId) {
            AppLogger.d("点击正在播放的 classify，切换播放/暂停: $itemId", LogCategory.AUDIO)
            togglePlayback()
            return
        }

        // 2. 构造 URL (直接 MP4)
        val filename = "${item.userId}_${item.startTime}.m4a"
        val realWorldUrl = "$audioHost/audio/${item.userId}/$filename"

        AppLogger.d("准备播放 ASR 分类片段: $itemId, URL: $realWorldUrl", LogCategory.AUDIO)
        playSegment(realWorldUrl, item.st.toLong(), item.et.toLong(), itemId)
    }

    fun playAsrResult(item: ASRResult) {
        // Same URL scheme as playClassify, but with the ASR_RES prefix, so the two kinds of item
        // never share an id.
        val itemId = "ASR_RES_${item.userId}_${item.startTime}_${item.stMs}_${item.etMs}"
        
        if (_currentItemId.value == itemId) {
            AppLogger.d("点击正在播放的 item，切换播放/暂停: $itemId", LogCategory.AUDIO)
            togglePlayback()
            return
        }

        val filename = "${item.userId}_${item.startTime}.m4a"
        val realWorldUrl = "$audioHost/audio/${item.userId}/$filename"

        AppLogger.d("准备播放 ASR 结果片段: $itemId, URL: $realWorldUrl", LogCategory.AUDIO)
        playSegment(realWorldUrl, item.stMs.toLong(), item.etMs.toLong(), itemId)
    }

    /**
     * 根据前端需求，基于音频时间戳的范围播放
     * 规则: 查找最后一片 et 作为播放结束时间
     * 起始时间: 如果传入了 clickStart 且在范围内则用之，否则用起始点 st
     */
    fun playAsrRange(
        audioDetails: List<ASRResult>,
        startIndex: Int,
        clickStart: Long? = null
    ) {
        // An empty list or an out-of-range startIndex plays nothing.
        if (audioDetails.isEmpty() || startIndex < 0 || startIndex >= audioDetails.size) {
            AppLogger.warn("playASRRange: 无效的参数", LogCategory.AUDIO)
            return
        }

        // 1. 查找结束时间 et (从后往前找第一个非0的 et)
        var lastValidEt = 0L
        // Scans from the end back to startIndex. etMs values [1000, 4000, 0] with startIndex 0
        // give 4000; all zeros give 0, which aborts below.
        for (i in (audioDetails.size - 1) downTo startIndex) {
            if (audioDetails[i].etMs != 0) {
                lastValidEt = audioDetails[i].etMs.toLong()
                break
            }
        }

        if (lastValidEt == 0L) {
            AppLogger.warn("playASRRange: 未找到有效的结束片段", LogCategory.AUDIO)
            return
        }

        // 2. 确定起始时间 st
        val startItem = audioDetails[startIndex]
        val startMs = startItem.stMs.toLong()
        
        // 优先使用 clickStart，如果没有提供或者超出了范围则回退到 st
        val playStart = if (clickStart != null && clickStart >= startItem.stMs && clickStart <= lastValidEt) {
            clickStart
        } else {
            startMs
        }

        // The id uses the range end rather than the click point. Clicking elsewhere inside the
        // range that is already playing therefore toggles pause instead of seeking. When the end
        // equals the start item's etMs, the id matches playAsrResult's id for that item.
        val itemId = "ASR_RES_${startItem.userId}_${startItem.startTime}_${startItem.stMs}_${lastValidEt}"
        
        if (_currentItemId.value == itemId) {
            togglePlayback()
            return
        }

        val filename = "${startItem.userId}_${startItem.startTime}.m4a"
        val realWorldUrl = "$audioHost/audio/${startItem.userId}/$filename"

        AppLogger.d("playASRRange: 执行播放 - st=${playStart}ms, et=${lastValidEt}ms, itemId=$itemId", LogCategory.AUDIO)
        playSegment(realWorldUrl, playStart, lastValidEt, itemId)
    }

    /**
     * 清理所有音频播放缓存
     */
    @Suppress("unused")
    fun clearCache() {
        // Playback stops first so the player is not reading a file as it is deleted. The directory
        // is recreated so later downloads have a target.
        try {
            stop()
            if (audioCacheDir.exists()) {
                audioCacheDir.deleteRecursively()
                audioCacheDir.mkdirs()
                AppLogger.d("音频播放缓存已清理: ${audioCacheDir.absolutePath}", LogCategory.AUDIO)
            }
        } catch (e: Exception) {
            AppLogger.e("清除音频播放缓存失败: ${e.message}", LogCategory.AUDIO)
        }
    }
}
