/*
 * Shows a remote image in Compose, backed by a disk cache in the app cache directory under
 * SmartImageCache. On each url change, the effect checks the full-size cache entry. On a miss, it
 * either downloads the original or, for thumbnails, fetches a resized variant first and then the
 * original. Every successful download is written to the cache as JPEG, and the effect's result
 * replaces the bitmap state. The placeholder shows until a bitmap is set. Cache keys hash the URL
 * with its query string removed, plus a _thumb or _full suffix.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 智能图片加载器
 * 自动检测URL类型并应用OSS缩略图参数
 * @param url 原始图片URL，为空时不加载
 * @param size 期望尺寸 (宽, 高)，默认为 (200, 200)
 * @param thumbnail 是否使用缩略图
 * @param content 图片加载完成后的显示内容
 * @param placeholder 图片未加载时的占位内容
 */
@Composable
fun SmartImage(
    url: String?,
    size: Pair<Int, Int>? = Pair(200, 200),
    thumbnail: Boolean = true,
    content: @Composable (ImageBitmap) -> Unit,
    placeholder: @Composable () -> Unit
) {
    val context = LocalContext.current
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }

    // Keyed only on url: changing size or thumbnail alone does not restart the load, while a new
    // url cancels the running one and drops the image shown for the old one.
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect

        // 尝试从缓存加载
        val cachedBitmap = loadFromCache(context, url, false)
        if (cachedBitmap != null) {
            bitmap = cachedBitmap
            return@LaunchedEffect
        }

        // 如果不使用缩略图或没有尺寸，直接加载原图
        if (!thumbnail || size == null) {
            val originalBitmap = downloadOriginal(context, url)
            if (originalBitmap != null) {
                bitmap = originalBitmap
            }
            return@LaunchedEffect
        }

        // 尝试先加载缩略图
        val thumbnailBitmap = downloadThumbnail(context, url, size)
        if (thumbnailBitmap != null) {
            bitmap = thumbnailBitmap
        }

        // 再加载原图替换缩略图（缩略图失败时直接加载原图）
        val originalBitmap = downloadOriginal(context, url)
        if (originalBitmap != null) {
            bitmap = originalBitmap
        }
    }

    if (bitmap != null) {
        content(bitmap!!.asImageBitmap())
    } else {
        placeholder()
    }
}

/**
 * 构建优化的OSS URL（使用缩略图参数）
 */
private fun getResizedUrl(url: String, size: Pair<Int, Int>): String {
    // 检测是否是OSS URL
    if (url.contains("aliyuncs.com")) {
        // For example, size (200, 150) on …/a.jpg becomes
        // …/a.jpg?x-oss-process=image/resize,m_fill,w_200,h_150,limit_0/quality,q_80.
        val (width, height) = size
        val resizeParam = "x-oss-process=image/resize,m_fill,w_${width},h_${height},limit_0/quality,q_80"

        // An existing query is kept by appending with & instead of starting a new one with ?.
        return if (url.contains("?")) {
            "$url&$resizeParam"
        } else {
            "$url?$resizeParam"
        }
    }

    // 其他URL类型直接返回原URL
    return url
}

/**
 * 从缓存加载图片
 */
private fun loadFromCache(context: Context, url: String, thumbnail: Boolean): Bitmap? {
    val cacheFile = getCacheFile(context, url, thumbnail)
    if (!cacheFile.exists()) return null

    return try {
        // decodeFile returns null for an undecodable file, so a corrupt entry falls through to a
        // download instead of throwing.
        BitmapFactory.decodeFile(cacheFile.absolutePath)
    } catch (e: Exception) {
        Log.e("SmartImageLoader", "从缓存加载图片失败", e)
        null
    }
}

/**
 * 下载原图
 */
private suspend fun downloadOriginal(context: Context, url: String): Bitmap? = withContext(
    Dispatchers.IO) {
    try {
        val connection = URL(url).openConnection()
        // The connect and read timeouts are 10 seconds each, and the blocking I/O runs on the IO
        // dispatcher.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val inputStream = connection.getInputStream()
        // A non-image body decodes to null, which returns null and writes nothing to the cache.
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()

        if (bitmap != null) {
            saveToCache(context, bitmap, url, false)
            bitmap
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("SmartImageLoader", "原图加载失败", e)
        null
    }
}

/**
 * 下载缩略图
 */
private suspend fun downloadThumbnail(
    context: Context,
    url: String,
    size: Pair<Int, Int>
): Bitmap? = withContext(Dispatchers.IO) {
    val resizedUrl = getResizedUrl(url, size)
    val cachedBitmap = loadFromCache(context, resizedUrl, true)
    // A cache hit returns without touching the network.
    if (cachedBitmap != null) return@withContext cachedBitmap

    try {
        val connection = URL(resizedUrl).openConnection()
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val inputStream = connection.getInputStream()
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()

        if (bitmap != null) {
            // The resized URL is stored under the _thumb suffix, keyed on that URL with its query
            // stripped.
            saveToCache(context, bitmap, resizedUrl, true)
            bitmap
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("SmartImageLoader", "缩略图加载失败", e)
        null
    }
}

/**
 * 保存到缓存
 */
private fun saveToCache(context: Context, bitmap: Bitmap, url: String, thumbnail: Boolean) {
    try {
        val cacheFile = getCacheFile(context, url, thumbnail)
        // 确保缓存目录存在
        cacheFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // Overwrites any existing entry for the same key.
        FileOutputStream(cacheFile).use { output ->
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                if (thumbnail) 70 else 90, // 缩略图使用更低质量
                output
            )
        }
    } catch (e: Exception) {
        Log.e("SmartImageLoader", "保存缓存图片失败", e)
    }
}

/**
 * 获取缓存文件
 */
private fun getCacheFile(context: Context, url: String, thumbnail: Boolean): File {
    // The directory is created on demand on every lookup, so a cleared cache directory is
    // recreated.
    val cacheDir = File(context.cacheDir, "SmartImageCache")
    if (!cacheDir.exists()) {
        cacheDir.mkdirs()
    }

    // Everything after the first ? is dropped before hashing. An OSS thumbnail therefore shares
    // its hash with the original and differs only by suffix. Requesting 200x200 and later 400x400
    // for one image reuses the first cached thumbnail.
    val key = md5Hex(url.split("?").first()) + if (thumbnail) "_thumb" else "_full"
    return File(cacheDir, key)
}

/**
 * MD5计算
 */
private fun md5Hex(s: String): String {
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(s.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { byteToHex(it) }
}

/**
 * Formatter renders a negative Byte as its unsigned value, so -1 gives ff. Each byte is always two
 * characters, and the digest is 32.
 */
private fun byteToHex(b: Byte): String = String.format("%02x", b)
