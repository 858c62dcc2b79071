package top.valvarex.timemachine.app.ui

import kotlin.coroutines.Continuation

/**
 * 上传结果回调：成功时以 "success" 恢复协程，否则以 null 恢复。
 */
internal class ImageUploadResultCallback(
    private val continuation: Continuation<String?>,
) : (Int) -> Unit {
    // RecordCardActions.onUploadImage calls back with the record's photo count.
    override fun invoke(count: Int) = onResult(count > 0)
    fun onResult(success: Boolean) {
        // Must be called once only; a second resume of the continuation throws
        // IllegalStateException.
        continuation.resumeWith(Result.success(if (success) "success" else null))
    }
}
