/*
 * Starts an audio upload through ImageUploader and returns at once; UploadResultCallback later
 * resumes the given continuation with the object name or the failure.
 */
package top.valvarex.timemachine.app.util

import android.content.Context

import java.io.File

import kotlinx.coroutines.CancellableContinuation

// 实现OSS上传功能，上传结果通过continuation返回
internal fun uploadAudioToOss(
    context: Context,
    audioFile: File,
    objectName: String,
    continuation: CancellableContinuation<String>
) {
    AppLogger.d("开始上传文件到OSS: $objectName", category = LogCategory.AUDIO)

    // 使用ImageUploader上传音频文件
    ImageUploader.uploadFile(
        context = context,
        imageFile = audioFile,
        objectName = objectName,
        callback = UploadResultCallback(continuation)
    )
}
