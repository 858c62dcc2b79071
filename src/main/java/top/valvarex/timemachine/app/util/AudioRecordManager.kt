/*
 * Records microphone audio into WAV files through one shared instance that allows only one
 * recording at a time. start opens an AudioRecord, publishes it in audioRecord and starts a writer
 * thread. stopRecording, or a read error on that thread, clears audioRecord, which ends the
 * writer's loop, and that hand-off happens under the instance lock so only one side releases the
 * recorder. Two StateFlows expose whether recording is running and whether it stopped
 * unexpectedly. analyzeUnanalyzedFilesInCacheDirectory runs under a mutex, asks the server which
 * start times it already has and submits the rest.
 */
package top.valvarex.timemachine.app.util

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.valvarex.timemachine.app.model.ASRRecognizeResponse
import top.valvarex.timemachine.app.model.CheckStartTimesResponse

/**
 * 录音管理：用 AudioRecord 采集 16 kHz 单声道 16 位 PCM，写成 WAV 文件。
 * 对话录音存入 cacheDir，文件名为 {familyId}_{开始时间毫秒}.wav；未分析的录音上传到 OSS 并提交识别，由服务端生成记录。
 * 录音被系统中断（读取出错）时停止并置暂停状态，由界面询问是否继续。
 */
class AudioRecordManager private constructor(private val context: Context) {

    companion object {
        private const val SAMPLE_RATE = 16000
        /**
         * The standard PCM WAV header is 44 bytes; the writer reserves that space first and fills
         * it in last.
         */
        private const val WAV_HEADER_SIZE = 44

        @Volatile
        private var instance: AudioRecordManager? = null

        fun getInstance(context: Context): AudioRecordManager {
            // Double-checked locking creates the instance at most once, and storing only the
            // application context keeps no Activity alive.
            return instance ?: synchronized(this) {
                instance ?: AudioRecordManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /** 对话录音所在目录 */
    val cacheDir: File = File(context.cacheDir, "AudioRecords")
    /**
     * Voice-print files go in a separate folder so that the analysis scan of cacheDir never picks
     * them up.
     */
    private val voicePrintDir = File(context.cacheDir, "VoicePrints")

    private val recordingState = MutableStateFlow(false)
    private val pausedState = MutableStateFlow(false)
    /**
     * Overlapping analysis calls wait for each other, so the same file is not uploaded twice at
     * the same time.
     */
    private val analyzeMutex = Mutex()
    private val gson = Gson()

    /**
     * Volatile because the writer thread reads it on every loop pass to tell whether it should
     * stop.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    private var currentFile: File? = null

    fun getRecordingStateFlow(): StateFlow<Boolean> = recordingState.asStateFlow()

    fun getPausedStateFlow(): StateFlow<Boolean> = pausedState.asStateFlow()

    fun clearPausedState() {
        pausedState.value = false
    }

    /** 开始对话录音，返回文件路径；已在录音或启动失败时返回 null */
    fun startRecording(): String? {
        // For example, family 3 started at millisecond 12345 gives "3_12345.wav"; the analysis
        // step reads the family prefix and the start time back from that name.
        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        return start(File(cacheDir, "${familyId}_${System.currentTimeMillis()}.wav"))
    }

    /** 开始声纹录音（不进入待分析的录音目录），返回文件路径 */
    fun startVoicePrintRecording(): String? = start(File(voicePrintDir, "voice_${System.currentTimeMillis()}.wav"))

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun start(file: File): String? {
        // A second start while a recording is running returns null and leaves the running
        // recording untouched.
        if (audioRecord != null) return null
        return try {
            file.parentFile?.mkdirs()
            // The buffer holds at least 100 ms of audio: 16000 / 10 samples × 2 bytes is 3200
            // bytes, or the platform minimum if that is larger.
            val bufferSize = maxOf(
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                SAMPLE_RATE / 10 * 2
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize
            )
            // An uninitialized recorder is released before the throw, and the catch below turns
            // the failure into a null return.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("AudioRecord 初始化失败")
            }
            // audioRecord is set before the thread starts because the writer compares against it
            // on every pass; setting it afterwards would stop the loop at once.
            record.startRecording()
            audioRecord = record
            currentFile = file
            pausedState.value = false
            recordingState.value = true
            recordThread = thread(name = "AudioRecordThread") { writeWav(record, file, bufferSize) }
            AppLogger.d("开始录音: ${file.name}", LogCategory.AUDIO)
            file.absolutePath
        } catch (e: Exception) {
            AppLogger.e("启动录音失败: ${e.message}", LogCategory.AUDIO)
            null
        }
    }

    /** 录音线程：把采集的 PCM 写入 WAV 文件，结束后补写文件头 */
    private fun writeWav(record: AudioRecord, file: File, bufferSize: Int) {
        val buffer = ByteArray(bufferSize)
        var dataSize = 0L
        var interrupted = false
        try {
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(WAV_HEADER_SIZE))
                while (true) {
                    // This blocks until data arrives; stop makes it return, and a negative value
                    // is an error code, not a byte count.
                    val n = record.read(buffer, 0, buffer.size)
                    if (n > 0) {
                        // Data is written before the stop check, so the last chunk read after stop
                        // is still saved.
                        out.write(buffer, 0, n)
                        dataSize += n
                    }
                    // Either stopRecording or the interrupt path has replaced the field, so this
                    // thread no longer owns the recording and exits.
                    if (audioRecord !== record) break
                    if (n < 0) {
                        interrupted = true
                        break
                    }
                }
                // The real header is written over the placeholder only after the final size is
                // known.
                out.seek(0)
                out.write(wavHeader(dataSize))
            }
        } catch (e: IOException) {
            AppLogger.e("写入录音文件失败: ${e.message}", LogCategory.AUDIO)
            interrupted = true
        }
        if (interrupted) {
            // Claims the recorder under the same lock stopRecording uses, so exactly one of them
            // releases it.
            val stillCurrent = synchronized(this) {
                (audioRecord === record).also { if (it) audioRecord = null }
            }
            // When stopRecording got there first, it handles the release and the state, and the
            // paused flag stays false.
            if (stillCurrent) {
                record.release()
                AppLogger.warn("录音被中断: ${file.name}", LogCategory.AUDIO)
                recordingState.value = false
                pausedState.value = true
            }
        }
    }

    /**
     * For 1 s of audio, dataSize is 32000, so the RIFF size is 32036, with PCM format 1, one
     * channel, byte rate 32000, block align 2 and 16 bits. The size fields are 32-bit, so beyond
     * Int.MAX_VALUE bytes (about 18.6 hours) the toInt values wrap.
     */
    private fun wavHeader(dataSize: Long): ByteArray {
        val byteRate = SAMPLE_RATE * 2
        val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(byteRate)
            .putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataSize.toInt())
        return header.array()
    }

    /** 停止录音，返回录好的文件；未在录音或文件为空时返回 null */
    fun stopRecording(): File? {
        // Fields are taken under the lock, but stop and join happen outside it; the writer's
        // interrupt path also locks this instance, so joining while holding the lock could block
        // both threads.
        val record: AudioRecord
        val worker: Thread?
        val file: File?
        synchronized(this) {
            record = audioRecord ?: return null
            audioRecord = null
            worker = recordThread
            file = currentFile
        }
        try {
            // stop makes the blocked read return, so the writer sees that audioRecord has changed
            // and finishes the header.
            record.stop()
        } catch (e: IllegalStateException) {
            AppLogger.e("停止录音失败: ${e.message}", LogCategory.AUDIO)
        }
        // Waiting for the writer means the returned file already has its final header.
        worker?.join()
        record.release()
        recordingState.value = false
        AppLogger.d("录音结束: ${file?.name}", LogCategory.AUDIO)
        // A file holding only the 44-byte header, with no audio, is reported as null.
        return file?.takeIf { it.length() > WAV_HEADER_SIZE }
    }

    /**
     * 上传 cacheDir 中当前家庭尚未分析的录音（不含正在录制的文件）并提交识别；
     * 哪些已分析由服务端按开始时间回答。失败只记日志，下次进入前台时再试。
     */
    suspend fun analyzeUnanalyzedFilesInCacheDirectory() = analyzeMutex.withLock {
        try {
            val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
            // A family id of -1 means there is no current family, so nothing is scanned.
            if (familyId == -1) return@withLock
            // The file still being recorded is left out; currentFile is not cleared by stop, so
            // the check also looks at recordingState.
            val recording = currentFile.takeIf { recordingState.value }
            // Only the current family's .wav files are kept, keyed by the number after the first
            // underscore; names whose suffix is not a number are dropped.
            val files = cacheDir.listFiles { f ->
                f.isFile && f.name.startsWith("${familyId}_") && f.name.endsWith(".wav") && f != recording
            }.orEmpty().mapNotNull { f -> f.nameWithoutExtension.substringAfter('_').toLongOrNull()?.let { it to f } }.toMap()
            if (files.isEmpty()) return@withLock

            val base = ApiConfig.getBaseUrl()
            // The server is sent every start time, and its reply lists the ones it already has, so
            // files are never deleted locally to mark progress.
            val checkBody = gson.toJson(mapOf("user_id" to familyId, "start_times" to files.keys.toList()))
            val (checkBytes, checkCode) = ApiConfig.fetchBytes(base + ApiConfig.PATH_ASR_CHECK_START_TIMES, "POST", checkBody, context)
            val check = gson.fromJson(String(checkBytes, Charsets.UTF_8), CheckStartTimesResponse::class.java)
            // A parse error on the reply body throws before this check and is logged by the outer
            // catch.
            if (checkCode != 200 || check?.isSuccess != true) {
                AppLogger.e("查询已分析录音失败，状态码: $checkCode", LogCategory.AUDIO)
                return@withLock
            }
            val existing = check.data.existing.orEmpty().toSet()
            // Logs how many files still need uploading, which is the total minus those the server
            // already has.
            AppLogger.d("待分析录音 ${files.size - files.keys.count { it in existing }} 个", LogCategory.AUDIO)

            for ((startTime, file) in files) {
                if (startTime in existing) continue
                // One failing file does not stop the others.
                try {
                    val objectName = "audio/$familyId/${file.name}"
                    // Suspends until uploadAudioToOss resumes cont; an exception from it lands in
                    // the per-file catch below.
                    suspendCancellableCoroutine { cont -> uploadAudioToOss(context, file, objectName, cont) }
                    val body = gson.toJson(
                        mapOf("user_id" to familyId, "start_time" to startTime, "object_key" to objectName, "format" to "wav")
                    )
                    // Recognition is requested with the uploaded object key and the start time
                    // taken from the file name.
                    val (bytes, code) = ApiConfig.fetchBytes(base + ApiConfig.PATH_ASR_RECOGNIZE, "POST", body, context)
                    val response = gson.fromJson(String(bytes, Charsets.UTF_8), ASRRecognizeResponse::class.java)
                    if (code == 200 && response?.isSuccess() == true) {
                        AppLogger.d("录音已提交识别: ${file.name}", LogCategory.AUDIO)
                    } else {
                        // A failed file is only logged; it stays on disk, and a later run offers
                        // its start time to the server again.
                        AppLogger.e("录音识别失败: ${file.name}, ${response?.message ?: code}", LogCategory.AUDIO)
                    }
                } catch (e: Exception) {
                    AppLogger.e("录音上传或识别失败: ${file.name}, ${e.message}", LogCategory.AUDIO)
                }
            }
        } catch (e: Exception) {
            // Anything thrown before the loop, such as an unset ApiConfig or a network error
            // during the check, ends the run here.
            AppLogger.e("分析录音失败: ${e.message}", LogCategory.AUDIO)
        }
    }
}
