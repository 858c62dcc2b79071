/*
 * Bridges an upload result callback to a suspended coroutine: success resumes the continuation
 * with the uploaded object name, failure resumes it with the exception.
 */
package top.valvarex.timemachine.app.util

import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class UploadResultCallback(private val continuation: CancellableContinuation<String>) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { ossObjectName ->
            AppLogger.d("OSS上传成功: $ossObjectName", category = LogCategory.AUDIO)
            // Resumes only while the continuation is still active, skipping one already cancelled
            // or resumed.
            if (continuation.isActive) {
                continuation.resume(ossObjectName)
            }
        }
        result.onFailure { exception ->
            AppLogger.e("OSS上传失败: ${exception.message}", category = LogCategory.AUDIO)
            if (continuation.isActive) {
                continuation.resumeWithException(exception)
            }
        }
    }
}
