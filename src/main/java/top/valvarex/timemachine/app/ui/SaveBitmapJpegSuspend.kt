/*
 * Writes a bitmap to a file as JPEG at quality 80 inside a suspend block.
 */
package top.valvarex.timemachine.app.ui

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SaveBitmapJpegSuspend(
    private val file: File,
    private val bitmap: Bitmap,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Returns the success flag from compress; the stream is closed afterwards.
        return file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }
}
