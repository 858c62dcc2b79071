/*
 * Finds log files in the app's Logs folder that have no upload record yet, groups them by the
 * local day of their last-modified time, and sends each day's files as one merged text file to a
 * remote path built from a family, user or device ID. Each group goes through four steps in order:
 * merge, write a temporary cache file, optionally gzip it, then upload and mark the files. Upload
 * records are signatures of name, size and modified time, kept as a JSON set in shared
 * preferences, and listing reads them back to skip files. Groups run one after another, so one
 * failed day does not stop the later days.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LogUploadManager {
    const val maxConcurrentUploads = 8
    private const val maxRetries = 3
    private const val retryDelayMillis = 2000L
    private const val logRootDir = "log/android"
    /**
     * Upper bound on the signature set stored in preferences; saveUploadedFiles trims anything
     * beyond it before writing.
     */
    private const val maxUploadedRecords = 1000
    /**
     * Being false, compressIfNeeded returns its input unchanged and compressToGzip is never
     * reached.
     */
    private const val compressionEnabled = false
    /**
     * Files larger than this are filtered out by listUnuploadedLogFiles, so they are never merged
     * or marked.
     */
    private const val maxFileSize = 10L * 1024 * 1024  // 10 MB
    private val gson = Gson()

    /**
     * 检查压缩功能是否启用
     */
    fun isCompressionEnabled(): Boolean = compressionEnabled

    /**
     * 获取日志根目录
     */
    fun getLogRootDir(): String = logRootDir

    /**
     * 🔥 主上传方法：按日期分组，把未上传的日志文件合并后上传到 OSS
     */
    suspend fun uploadAllLogs(context: Context): Result<List<String>> = withContext(Dispatchers.IO) {
        AppLogger.d("开始上传日志文件到OSS", LogCategory.STORAGE)

        try {
            val logFiles = listUnuploadedLogFiles(context)
            if (logFiles.isEmpty()) {
                AppLogger.d("没有需要上传的日志文件", LogCategory.STORAGE)
                // An empty result is still a success, but the last upload time is not updated on
                // this path.
                return@withContext Result.success(emptyList())
            }

            AppLogger.d("找到 ${logFiles.size} 个日志文件需要上传", LogCategory.STORAGE)

            // 🔥 按日期分组日志文件
            val groupedLogs = groupFilesByDate(logFiles)
            AppLogger.d("按日期分组后共有 ${groupedLogs.size} 个日期组", LogCategory.STORAGE)

            val uploadedPaths = mutableListOf<String>()
            // Errors are collected instead of rethrown, so a failure in one date group still lets
            // the remaining groups upload.
            val failedErrors = mutableListOf<Exception>()

            // 🔥 按日期串行上传每个组的合并日志
            for ((date, groupFiles) in groupedLogs) {
                try {
                    val mergedRemotePath = uploadDateGroup(context, groupFiles, date)
                    uploadedPaths.add(mergedRemotePath)
                    AppLogger.d("日期 $date 的日志文件上传成功: $mergedRemotePath", LogCategory.STORAGE)
                } catch (e: Exception) {
                    failedErrors.add(e)
                    AppLogger.e("日期 $date 的日志文件上传失败: ${e.message}", LogCategory.STORAGE)
                }
            }

            if (failedErrors.isEmpty()) {
                AppLogger.d("所有日志文件上传成功，共 ${uploadedPaths.size} 个文件", LogCategory.STORAGE)
                // The timestamp is written only when every group succeeded.
                saveLastUploadTime(context)
                Result.success(uploadedPaths)
            } else {
                val error = failedErrors.map { it.message }.joinToString(", ")
                AppLogger.e("部分日志文件上传失败: $error", LogCategory.STORAGE)
                // Groups that succeeded are already marked uploaded, so the next run lists only
                // the files of the failed days.
                Result.failure(UploadException.PartialFailure(uploadedPaths, failedErrors))
            }
        } catch (e: Exception) {
            AppLogger.e("日志上传过程中发生错误: ${e.message}", LogCategory.STORAGE)
            // Catches failures outside the per-group loop, such as errors while listing or
            // grouping files.
            Result.failure(e)
        }
    }

    /**
     * 🔥 上传指定日期的多个日志文件（支持压缩）
     */
    private suspend fun uploadDateGroup(context: Context, files: List<File>, date: String): String = withContext(Dispatchers.IO) {
        AppLogger.d("开始处理日期 $date 的 ${files.size} 个日志文件", LogCategory.STORAGE)

        val familyOrDeviceId = resolveFamilyOrDeviceId(context)
        // 🔥 远程路径由 ID 和日期组成
        val remoteFileName = if (getLogRootDir().isEmpty()) {
            "$familyOrDeviceId/${familyOrDeviceId}_$date.log"
        } else {
            "${getLogRootDir()}/$familyOrDeviceId/${familyOrDeviceId}_$date.log"
        }

        // 1. 合并组内所有日志
        val mergedContent = mergeFileContents(files)

        // 2. 写入临时文件
        val tmpFile = createMergedTempFile(context, mergedContent, date)

        // The nested finally blocks remove the gzip copy (only when it differs from tmpFile) and
        // then the temp file, even when the upload throws.
        try {
            // 3. 可选压缩（单次）
            val uploadFile = compressIfNeeded(tmpFile)

            try {
                // 4. 调用上传，成功后标记组内的日志文件为已上传
                uploadToOss(context, uploadFile, remoteFileName)
                // Files are marked only after uploadToOss returns without throwing. Each mark
                // re-reads and rewrites the whole preference set.
                files.forEach { markFileUploaded(context, it) }
                AppLogger.d("日期 $date 的日志文件追加上传成功: $remoteFileName", LogCategory.STORAGE)
            } finally {
                if (uploadFile != tmpFile && uploadFile.exists()) {
                    uploadFile.delete()
                }
            }
            return@withContext remoteFileName
        } finally {
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
        }
    }

    /**
     * 🔥 取家庭 ID，取不到时使用兜底 ID
     */
    private fun resolveFamilyOrDeviceId(context: Context): String {
        return try {
            val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
            // A value of -1 is treated as having no family and falls through to the fallback
            // chain.
            if (familyId != -1) {
                familyId.toString()
            } else {
                getFallbackId(context)
            }
        } catch (e: Exception) {
            Log.e("LogUploadManager", "获取 family_id 失败，使用兜底 ID: ${e.message}")
            getFallbackId(context)
        }
    }

    /**
     * 🔥 兜底 ID：先取用户 ID，再取 ANDROID_ID，都没有时为 "anonymous"
     */
    private fun getFallbackId(context: Context): String {
        // The return inside the try exits the whole function. A user ID other than -1 wins,
        // otherwise ANDROID_ID is used, and a null or an exception yields "anonymous".
        val androidId = try {
            val userId = TokenManager.getInstance(context).userId
            if (userId != -1) {
                return userId.toString()
            }
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Log.e("LogUploadManager", "获取兜底 ID 失败: ${e.message}")
            return "anonymous"
        }
        return androidId ?: "anonymous"
    }

    /**
     * 🔥 将多个日志文件合并成单一字符串
     */
    private fun mergeFileContents(files: List<File>): String {
        val stringBuilder = StringBuilder()
        var processedCount = 0
        // Sorting by name makes the merge order follow lexical file-name order, not the listing
        // order.
        for (logFile in files.sortedWith(FileNameComparator())) {
            processedCount++
            val fileContent = try {
                logFile.readText()
            } catch (e: Exception) {
                AppLogger.e("读取日志文件失败: ${logFile.name} - ${e.message}", LogCategory.STORAGE)
                // An unreadable file is skipped without a header, yet it still counts in
                // processedCount.
                continue
            }
            // Empty files add no header. Only the first header lacks the two leading blank lines,
            // so sections are separated by blank lines without a leading gap.
            if (fileContent.isNotEmpty()) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append("\n\n=== 文件: ${logFile.name} ===\n")
                } else {
                    stringBuilder.append("=== 文件: ${logFile.name} ===\n")
                }
                stringBuilder.append(fileContent)
            }
            AppLogger.d("合并日志文件 $processedCount/${files.size}: ${logFile.name}", LogCategory.STORAGE)
        }
        return stringBuilder.toString()
    }

    /**
     * 🔥 比较器：按文件名排序
     */
    private class FileNameComparator : Comparator<File> {
        override fun compare(file1: File, file2: File): Int {
            return file1.name.compareTo(file2.name)
        }
    }

    /**
     * 🔥 日志压缩（可配置是否启用）
     */
    private suspend fun compressIfNeeded(file: File): File = withContext(Dispatchers.IO) {
        if (!isCompressionEnabled()) {
            return@withContext file
        }

        // Only files of at least 1,048,576 bytes are gzipped; smaller ones are sent as they are.
        return@withContext if (file.length() < 1024 * 1024) {
            file
        } else {
            val gzFile = compressToGzip(file)
            AppLogger.d("日志文件压缩完成: ${file.name} -> ${gzFile.name}", LogCategory.STORAGE)
            gzFile
        }
    }

    /**
     * 🔥 日志压缩 - GZIP 压缩
     */
    private fun compressToGzip(inputFile: File): File {
        // The archive is written next to the input with a .gz suffix, and use closes both streams
        // even if copying fails.
        val outputFile = File(inputFile.parent, "${inputFile.name}.gz")

        inputFile.inputStream().use { fin ->
            GZIPOutputStream(outputFile.outputStream()).use { fout ->
                fin.copyTo(fout)
            }
        }

        return outputFile
    }

    /**
     * 🔥 创建合并后 content 的临时缓存文件（每次上传单独生成）
     */
    private fun createMergedTempFile(context: Context, content: String, date: String): File {
        // The random UUID keeps names unique, so repeated or overlapping runs for the same date
        // never share a temp file.
        val tmpFileName = "merged_log_${date}_${UUID.randomUUID()}.log"
        val tmpFile = File(context.cacheDir, tmpFileName)

        try {
            tmpFile.writeText(content)
            AppLogger.d("创建临时合并文件: $tmpFileName", LogCategory.STORAGE)
        } catch (e: Exception) {
            AppLogger.e("创建临时文件失败: ${e.message}", LogCategory.STORAGE)
            // Rethrowing makes uploadDateGroup fail before any upload, so the group is counted as
            // failed and stays unmarked.
            throw e
        }

        return tmpFile
    }

    /**
     * 🔥 上传文件到 OSS
     */
    private suspend fun uploadToOss(context: Context, logFile: File, remoteFileName: String) = withContext(Dispatchers.IO) {
        AppLogger.d("开始上传日志文件到OSS: $remoteFileName", LogCategory.STORAGE)
        
        val result = ImageUploader.upload(context, logFile, remoteFileName)
        if (result.isSuccess) {
            AppLogger.d("日志文件上传到OSS成功: $remoteFileName", LogCategory.STORAGE)
        } else {
            // A failed upload throws before the group's files are marked, so they are listed again next run.
            val error = result.exceptionOrNull()?.message ?: "未知错误"
            AppLogger.e("日志文件上传到OSS失败: $error", LogCategory.STORAGE)
            // Wraps the uploader's own exception when there is one, otherwise a generic exception,
            // so the caller still gets a cause.
            throw UploadException.UploadFailed(result.exceptionOrNull() ?: Exception("日志上传失败"))
        }
    }

    /**
     * 🔥 按照修改日期将文件分组
     */
    private fun groupFilesByDate(files: List<File>): Map<String, List<File>> {
        val groupedMap = mutableMapOf<String, MutableList<File>>()

        for (file in files) {
            // If no date is available the file falls into today's group. The key uses the default
            // locale and time zone, so a file near midnight is grouped by the device's local day.
            val modifiedDate = getFileModifiedDate(file) ?: Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateKey = dateFormat.format(modifiedDate)
            // mutableMapOf keeps insertion order, so groups are uploaded in the order their first
            // file was listed.
            groupedMap.getOrPut(dateKey) { mutableListOf() }.add(file)
        }

        return groupedMap
    }

    /**
     * 🔥 获取文件创建时间（修改时间）
     */
    private fun getFileModifiedDate(file: File): Date? {
        return try {
            Date(file.lastModified())
        } catch (e: Exception) {
            AppLogger.e("获取文件创建时间失败: ${file.name} - ${e.message}", LogCategory.STORAGE)
            null
        }
    }

    /**
     * 🔥 生成由文件名、大小和修改时间组成的组合键
     */
    private fun buildFileSignature(file: File): String {
        val fileName = file.name
        val fileSize = file.length()
        val lastModified = Date(file.lastModified())
        // For example, log_a.log at 2048 bytes gives "log_a.log_2048_" plus its second-precision
        // time. If the file grows or is touched after upload, it gets a new signature and is
        // uploaded again in full.
        val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(lastModified)
        return "${fileName}_${fileSize}_${dateStr}"
    }

    /**
     * 🔥 保存已上传文件的记录
     */
    private fun saveUploadedFiles(context: Context, uploadedFiles: Set<String>) {
        // 清理较早的上传记录（限制最大记录数）
        val limitedFiles = if (uploadedFiles.size > maxUploadedRecords) {
            // Keeps the last 1000 entries in iteration order. Because markFileUploaded copies with
            // toMutableSet and then adds, new signatures sit at the end and survive the trim.
            uploadedFiles.toList().takeLast(maxUploadedRecords).toSet()
        } else {
            uploadedFiles
        }

        val sharedPrefs = context.getSharedPreferences("log_upload_prefs", Context.MODE_PRIVATE)
        val jsonStr = gson.toJson(limitedFiles)
        // apply writes to disk asynchronously, but the in-memory value is visible at once to the
        // next getUploadedFileSet call in this process.
        sharedPrefs.edit().putString("uploaded_log_files", jsonStr).apply()
    }

    /**
     * 🔥 获取已上传日志文件的集合
     */
    private fun getUploadedFileSet(context: Context): Set<String> {
        val sharedPrefs = context.getSharedPreferences("log_upload_prefs", Context.MODE_PRIVATE)
        val jsonStr = sharedPrefs.getString("uploaded_log_files", null)
        return if (jsonStr != null) {
            val type = object : TypeToken<Set<String>>() {}.type
            // fromJson can yield null, for example for a stored "null", which is treated as no
            // records.
            gson.fromJson<Set<String>>(jsonStr, type) ?: emptySet()
        } else {
            emptySet()
        }
    }

    /**
     * 🔥 标记已上传的日志文件
     */
    private fun markFileUploaded(context: Context, logFile: File) {
        val fileSignature = buildFileSignature(logFile)
        // Read-modify-write of the whole set: marking n files in a group parses and serializes the
        // JSON n times.
        val currentSet = getUploadedFileSet(context).toMutableSet()
        currentSet.add(fileSignature)
        saveUploadedFiles(context, currentSet)
        AppLogger.d("标记文件为已上传: ${logFile.name}", LogCategory.STORAGE)
    }

    /**
     * 🔥 保存上次上传时间
     */
    private fun saveLastUploadTime(context: Context) {
        val sharedPrefs = context.getSharedPreferences("log_upload_prefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().putLong("last_log_upload_time", System.currentTimeMillis()).apply()
    }

    /**
     * 🔥 列出未上传的日志文件
     */
    private fun listUnuploadedLogFiles(context: Context): List<File> {
        val logsDir = File(context.filesDir, "Logs")
        // A missing folder produces an empty list, which uploadAllLogs reports as success with no
        // paths.
        if (!logsDir.exists() || !logsDir.isDirectory) {
            return emptyList()
        }

        // Only regular files named log_*.log are considered; a null from listFiles, as on an I/O
        // error, becomes an empty list.
        return logsDir.listFiles { file ->
            file.isFile
                    && file.name.startsWith("log_")
                    && file.name.endsWith(".log")
        }?.toList()
            ?.filter { file ->
                file.exists() && file.length() > 0 && file.length() <= maxFileSize && !isUploaded(context, file)
            }
            ?: emptyList()
    }

    /**
     * 🔥 检查文件是否已上传
     */
    private fun isUploaded(context: Context, file: File): Boolean {
        // Matching is exact on the signature, so a file whose name, size or modified second
        // differs from the stored entry counts as new.
        val fileKey = buildFileSignature(file)
        val uploadedSet = getUploadedFileSet(context)
        return uploadedSet.contains(fileKey)
    }
}
