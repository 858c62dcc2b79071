package top.valvarex.timemachine.app.ui

import android.content.Context
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * Turns the callback-based onUploadImage into one suspend call for a single file. The scope is
 * unused.
 */
internal class UploadImageSuspend(
    private val actions: RecordCardActions,
    private val context: Context,
    private val classify: ASRClassify,
    private val file: File,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Suspends until onUploadImage calls back, giving "success" or null; without a callback it
        // never resumes, and cancellation does not interrupt it.
        return suspendCoroutine<String?> { continuation ->
            actions.onUploadImage(context, classify, file, ImageUploadResultCallback(continuation))
        }
    }
}
