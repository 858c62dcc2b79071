/*
 * Decodes the image behind a content URI into a Bitmap, returning null if no stream opens, and
 * closes the stream afterwards.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal suspend fun loadImageBitmapFromUri(uri: Uri, context: Context): Bitmap? {
    return context.contentResolver.openInputStream(uri)?.use { inputStream ->
        BitmapFactory.decodeStream(inputStream)
    }
}
