/*
 * Uploads local files to an OSS bucket through one lazily built client. Its STS credentials come
 * from a provider URL in string resources. upload does a blocking put on the IO dispatcher and
 * returns a presigned public URL, with any exception wrapped in Result. uploadFile instead queues
 * an async put and reports to a callback. Both share the client, which is created on first use
 * from the application context.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.R

/**
 * 上传文件（日志、头像、声纹、音频）到阿里云 OSS。
 * endpoint、bucket 与 STS 凭证地址来自 res/values/config_logging.xml。
 */
object ImageUploader {
    @Volatile
    private var client: OSS? = null

    /**
     * Double-checked locking. The volatile read skips the lock once the client exists, and the
     * second check inside synchronized stops two threads from each building one.
     */
    private fun client(context: Context): OSS = client ?: synchronized(this) {
        client ?: OSSClient(
            context.applicationContext,
            context.getString(R.string.oss_endpoint),
            OSSAuthCredentialsProvider(context.getString(R.string.oss_sts_url))
        ).also { client = it }
    }

    /**
     * 上传文件到 key，成功时返回对象的访问 URL
     */
    suspend fun upload(context: Context, file: File, key: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val oss = client(context)
            val bucket = context.getString(R.string.oss_bucket)
            oss.putObject(PutObjectRequest(bucket, key, file.absolutePath))
            // Reached only if putObject returned without throwing, so a URL is never handed out
            // for a failed put.
            Result.success(oss.presignPublicObjectURL(bucket, key))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 异步上传文件，完成后以对象名（成功）或异常（失败）回调
     */
    fun uploadFile(context: Context, imageFile: File, objectName: String, callback: (Result<String>) -> Unit) {
        val request = PutObjectRequest(context.getString(R.string.oss_bucket), objectName, imageFile.absolutePath)
        client(context).asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                // The success value is the object name passed in, not a URL as in upload.
                callback(Result.success(objectName))
            }

            override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                // Either exception may be null. The fallback makes sure the failure always carries
                // a throwable.
                callback(Result.failure(clientException ?: serviceException ?: Exception("OSS上传失败")))
            }
        })
    }
}
