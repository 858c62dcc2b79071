/*
 * Shares a recording, passed as an ASRClassify, in one of two ways: as a WeChat webpage card, or
 * as a local audio file through the Android share sheet. shareToWeChat first registers the SDK
 * client held in wxApi if needed. It then builds a link from the encrypted classify id, fills the
 * title and description from the summary and transcript lines, attaches a thumbnail scaled to 150
 * px and compressed toward 32 KB, and sends the request. shareAudioFile looks for a cached .m4a or
 * .wav file in two folders and hands a FileProvider URI to a chooser.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.parseAudioDetails

/**
 * 分享管理器
 * 负责处理微信分享等功能
 */
object ShareManager {
    /**
     * Single SDK client shared by every share call; it stays null until registerApi first runs and
     * is only assigned there, never cleared.
     */
    private var wxApi: IWXAPI? = null

    /**
     * 初始化微信API
     */
    fun registerApi(context: Context) {
        // Only the first call creates and registers the client; later calls, even with another
        // Context, reuse it.
        if (wxApi == null) {
            Log.d("ShareManager", "初始化微信API, AppID: YOUR_WECHAT_APP_ID")
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
            val registerResult = wxApi?.registerApp("YOUR_WECHAT_APP_ID")
            Log.d("ShareManager", "注册微信APP结果: $registerResult")
        }
    }

    /**
     * 获取微信API实例
     */
    private fun getApi(context: Context): IWXAPI {
        registerApi(context)
        // Non-null because registerApi above assigns the client whenever it is still null.
        return wxApi!!
    }

    /**
     * 生成事务ID
     */
    private fun createTransactionId(type: String?): String {
        // A non-null type gets the millisecond clock appended, so "webpage" yields "webpage"
        // followed by the digits; null yields the digits alone.
        return type?.plus(System.currentTimeMillis()) ?: System.currentTimeMillis().toString()
    }

    /**
     * 获取缩略图
     */
    private suspend fun loadThumbnail(context: Context, classify: ASRClassify): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                // first() throws on an empty list, and the catch then falls through to the bundled
                // drawable, as happens for a null list, a failed connection or an undecodable
                // stream.
                val thumbnailUrl = classify.image?.first()
                if (thumbnailUrl != null) {
                    val connection = URL(thumbnailUrl).openConnection()
                    connection.connect()
                    val bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {

                        return@withContext scaleBitmap(bitmap)

                    }
                }
            } catch (e: Exception) {
                AppLogger.logError("ShareManager", "获取缩略图失败: ${e.message}")
            }

            // 如果URL图片加载失败，使用默认图片
            try {
                val resourId = R.drawable.none
                val options = BitmapFactory.Options().apply {
                    // Decodes the drawable at its stored pixel size rather than scaling it for
                    // screen density, before scaleBitmap resizes it.
                    inScaled = false
                }
                return@withContext BitmapFactory.decodeResource(context.resources, resourId, options)
                    ?.let { scaleBitmap(it) }
            } catch (e: Exception) {
                // Null makes the caller send the message without thumbData.
                return@withContext null
            }
        }
    }

    /**
     * 缩放位图到微信分享要求的尺寸
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val MAX = 150f
        // The longer side becomes 150 px and the aspect ratio is kept: 600x300 gives scale 0.25
        // and 150x75, while a 100x50 image is enlarged to 150x75.
        val scale = MAX / maxOf(width, height)
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    private fun compressThumbnail(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // Quality 85 is tried first, then 80, 70 and so on down to 20 while the bytes exceed 32
        // KB. After 20 it stops whatever the size, so the caller's size check can still fire.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)

        var bytes = baos.toByteArray()
        var quality = 80

        while (bytes.size > 32 * 1024 && quality > 10) {
            baos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            bytes = baos.toByteArray()
            quality -= 10
        }
        return bytes
    }

    private fun formatResultLine(result: ASRResult): String {
        // One transcript line becomes the speaker label, a full-width colon, then the text.
        return "${result.getSpeakerLabel()}：${result.text}"
    }


    /**
     * 分享到微信
     */
    suspend fun shareToWeChat(
        context: Context,
        classify: ASRClassify,
        scene: Int
    ) {

        Log.d(
            "ShareManager",
            "准备分享到微信, scene: $scene, id: ${classify.id}"
        )

        // Installation is checked first, so no link or thumbnail work happens when the app is
        // missing.
        val api = getApi(context)
        if (!api.isWXAppInstalled) {
            Log.e("ShareManager", "微信未安装")
            withContext(Dispatchers.Main) {
                ToastManager.showInfo(context, "请先安装微信")
            }
            return
        }

        // 生成加密后的ID
        val encryptedId = ClassifyIdEncryptor.encryptId(classify.id)
        // An empty encrypted id counts as failure and stops the share before any URL is built.
        if (encryptedId.isEmpty()) {
            Log.e("ShareManager", "加密ID失败")
            withContext(Dispatchers.Main) {
                ToastManager.showFailure(context, "生成分享链接失败")
            }
            return
        }

        // 使用加密后的ID生成分享链接
        val shareUrl = "${context.getString(R.string.share_host)}/share/share.html?classify_id=$encryptedId"

        Log.d(
            "ShareManager",
            "分享链接: $shareUrl"
        )


        val webpage = WXWebpageObject()
        webpage.webpageUrl = shareUrl

        val msg = WXMediaMessage(webpage).apply {
            title = if (classify.smr.isNotEmpty()) classify.smr else "录音详情"

            val lines = classify.parseAudioDetails()
            val shortDesc = if (lines.isNotEmpty()) {
                // Takes the two longest lines by text length, not the first two, joined by a
                // newline; a single line is used alone.
                lines.sortedByDescending { it.text.length }
                    .take(2)
                    .joinToString("\n") { formatResultLine(it) }
            } else {
                "来自拾光记的录音分享"
            }

            // Text over 500 characters is cut to 500 and gets "..." appended, 503 in total.
            description = if (shortDesc.length > 500) shortDesc.take(500) + "..." else shortDesc

            Log.d(
                "ShareManager",
                "分享标题: $title, 描述长度: ${description.length}"
            )
        }


        // 生成缩略图 (必须 <=32 KB)
        Log.d(
            "ShareManager",
            "开始生成缩略图..."
        )

        // A null thumbnail only logs a warning; the share continues without image data.
        loadThumbnail(context, classify)?.let { bitmap ->
            val thumbBytes = compressThumbnail(bitmap)
            msg.thumbData = thumbBytes
            Log.d(
                "ShareManager",
                "缩略图生成成功, 大小: ${thumbBytes.size} bytes"
            )
            // An oversized result is only logged; the request is still sent with it.
            if (thumbBytes.size > 32768) {
                Log.e("ShareManager", "缩略图过大: ${thumbBytes.size} > 32768")
            }
        } ?: Log.w("ShareManager", "缩略图生成失败")

        val req = SendMessageToWX.Req().apply {
            transaction = createTransactionId("webpage")
            message = msg
            // this. is needed because the scene parameter shadows the request's property inside
            // apply.
            this.scene = scene
        }

        Log.d(
            "ShareManager",
            "发送分享请求..."
        )
        val result = api.sendReq(req)
        Log.d(
            "ShareManager",
            "分享请求发送结果: $result"
        )

        // A false return from sendReq means the hand-off did not start, so a failure toast is
        // shown on the main thread.
        if (!result) {
            Log.e("ShareManager", "微信分享请求发送失败")
            withContext(Dispatchers.Main) {
                ToastManager.showFailure(context, "调起微信失败")
            }
        }
    }

    fun shareAudioFile(context: Context, classify: ASRClassify) {
        // Names are userId_startTime, with .m4a preferred over .wav; for example user 7 at start
        // 123 gives 7_123.m4a, then 7_123.wav.
        val fileName = "${classify.userId}_${classify.startTime}.m4a"
        val fallbackName = "${classify.userId}_${classify.startTime}.wav"
        val recorderCacheDir = AudioRecordManager.getInstance(context).cacheDir
        val audioCacheDir = File(context.cacheDir, "AudioCache")
        val candidateFilePaths = listOf(
            File(recorderCacheDir, fileName), File(recorderCacheDir, fallbackName),
            File(audioCacheDir, fileName), File(audioCacheDir, fallbackName)
        )
        // Search order is recorder cache .m4a, recorder cache .wav, AudioCache .m4a, AudioCache
        // .wav; empty files are skipped like missing ones.
        val audioFile = candidateFilePaths.firstOrNull { it.exists() && it.length() > 0L }
        if (audioFile == null) {
            // This function is not suspend, so the toast runs in a fresh main-thread scope while
            // the function returns at once.
            CoroutineScope(Dispatchers.Main).launch {
                ToastManager.showFailure(context, "本地文件不存在，请确保已下载或未清除缓存")
            }
            return
        }
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws and the catch shows the failure toast.
        try {
            // 使用 FileProvider 获取文件 URI
            val audioUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                audioFile
            )

            // 创建分享意图
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, audioUri)
                // Lets the receiving app read the content URI; without the grant it could not open
                // the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 启动分享选择器
            val chooserIntent = Intent.createChooser(intent, "发送录音文件")
            // NEW_TASK allows starting the chooser from a Context that is not an Activity.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)
        } catch (e: Exception) {
            Log.e("ShareManager", "分享文件失败: ${e.message}")
            CoroutineScope(Dispatchers.Main).launch {
                ToastManager.showFailure(context, "分享文件失败")
            }
        }
    }

}
