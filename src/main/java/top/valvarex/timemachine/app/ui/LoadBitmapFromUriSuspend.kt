/*
 * Decodes a bitmap from a content URI inside a suspend block.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class LoadBitmapFromUriSuspend(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // Null if no stream opens or decoding fails; use closes the stream either way.
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}
