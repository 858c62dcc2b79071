/*
 * Manages the ImageCache folder under the app cache directory. getImageCacheDir creates the folder
 * when it is missing, and clearCache deletes it along with its contents.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import java.io.File

object ImageCacheManager {
    fun getImageCacheDir(context: Context): File {
        val cacheDir = File(context.cacheDir, "ImageCache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    fun clearCache(context: Context) {
        val cacheDir = getImageCacheDir(context)
        if (cacheDir.exists()) {
            try {
                // This removes the folder itself too; the next getImageCacheDir call creates it
                // again.
                cacheDir.deleteRecursively()
            } catch (e: Exception) {
                Log.e("ImageCacheManager", "清理缓存失败", e)
            }
        }
    }
}
