package top.valvarex.timemachine.app.ui

import android.content.Context
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify

internal class ProcessClassifyFileSuspend(
    private val processor: ClassifyListener,
    private val context: Context,
    private val classify: ASRClassify,
    private val file: File,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Suspends until the processor calls back, giving "success" or null; without a callback it
        // never resumes, and cancellation does not interrupt it.
        return suspendCoroutine<String?> { continuation ->
            processor.onClassifyDone(context, classify, file, ProcessResultCallback(continuation))
        }
    }
}
