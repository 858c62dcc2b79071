/*
 * Formats leveled, categorized messages into a single line and drops anything below WARNING. It
 * sends each remaining line to Logcat and appends it, with a timestamp, to a file for the current
 * day. error, warn and info only set the level and forward to log; log builds the text and chooses
 * the tag, and DailyLogFileWriter owns the file. DailyLogFileWriter.init must run before any line
 * reaches disk; until then every write throws, and log reports that failure to Logcat instead.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Valvarex App 统一日志工具。
 *
 * 提供分级日志（info/warning/error），低于 warning 的日志被过滤；
 * 其余日志输出到 Logcat 并写入本地日志文件。
 */
object Logger {

    /**
     * Provides the timestamp prefix for the file copy only; the Logcat line gets no such prefix.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun error(
        message: String,
        category: LogCategory = LogCategory.SYSTEM,
        context: Map<String, Any?>? = null,
        tag: String = "Valvarex"
    ) {
        log(LogLevel.ERROR, category, message, context, tag)
    }

    fun warn(
        message: String,
        category: LogCategory = LogCategory.SYSTEM,
        context: Map<String, Any?>? = null,
        tag: String = "Valvarex"
    ) {
        log(LogLevel.WARNING, category, message, context, tag)
    }

    fun info(
        message: String,
        category: LogCategory = LogCategory.SYSTEM,
        context: Map<String, Any?>? = null,
        tag: String = "Valvarex"
    ) {
        log(LogLevel.INFO, category, message, context, tag)
    }

    fun log(
        level: LogLevel,
        category: LogCategory,
        message: String,
        context: Map<String, Any?>?,
        tag: String
    ) {
        // WARNING has severity 1, so INFO (0) returns here and info calls produce no output at
        // all.
        if (level.severity < LogLevel.WARNING.severity) return

        val now = logTimeFormat.format(Date())
        // A null or empty context yields an empty string, which leaves out the | suffix below.
        val contextStr = context?.entries?.joinToString(", ") { "${it.key}=${it.value}" } ?: ""
        val sb = StringBuilder()
        sb.append("${level.label} [${category.label}] $message")
        if (contextStr.isNotEmpty()) sb.append(" | $contextStr")
        val logLine = sb.toString()

        // 默认标签下的音频日志使用单独的标签
        val logTag = if (tag == "Valvarex" && category == LogCategory.AUDIO) "ValvarexAudio" else tag
        Log.println(level.logPriority, logTag, logLine)

        // Any write failure, including an uninitialized logsDir, is caught here so a file problem
        // does not propagate to the caller; it is reported to Logcat instead.
        try {
            DailyLogFileWriter.writeLine("[$now] $logLine")
        } catch (e: Exception) {
            Log.e("Valvarex", "写入本地日志文件失败: ${e.message}")
        }
    }
}

/** 日志分类，label 写入日志行 */
enum class LogCategory(val label: String) {
    SYSTEM("系统"),
    AUDIO("音频"),
    STORAGE("存储"),
    NETWORK("网络")
}

/** 日志级别：severity 用于过滤，logPriority 为 Logcat 优先级 */
enum class LogLevel(val severity: Int, val label: String, val logPriority: Int) {
    /**
     * The severity order drives the filter in Logger.log, and logPriority is passed straight to
     * Log.println.
     */
    INFO(0, "INFO", Log.INFO),
    WARNING(1, "WARN", Log.WARN),
    ERROR(2, "ERROR", Log.ERROR)
}

/**
 * 按天写入本地日志文件 filesDir/Logs/log_yyyy-MM-dd.log（LogUploadManager 读取并上传）。
 * 由 MainApplication.onCreate 调用 init；未初始化时 writeLine 抛出异常，由 Logger 记录到 Logcat。
 */
object DailyLogFileWriter {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, which
     * Logger.log catches.
     */
    private lateinit var logsDir: File
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun init(context: Context) {
        logsDir = File(context.filesDir, "Logs")
    }

    /**
     * Synchronized on the object, so concurrent callers append whole lines one at a time and never
     * use fileDateFormat at the same moment.
     */
    @Synchronized
    fun writeLine(line: String) {
        if (!logsDir.exists()) logsDir.mkdirs()
        // The file name uses the date at write time, so the first line after midnight starts a new
        // file; appendText creates the file if it is absent.
        File(logsDir, "log_${fileDateFormat.format(Date())}.log").appendText(line + "\n")
    }
}
