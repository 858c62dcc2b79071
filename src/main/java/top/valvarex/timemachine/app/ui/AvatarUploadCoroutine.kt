/*
 * Sends an avatar URL to the server with a valid access token, reloads user info on success and
 * reports each outcome by toast. The local file is deleted on every path.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager
import java.io.File

internal suspend fun saveAvatarUrl(
    tokenManager: TokenManager,
    avatarUrl: String,
    context: Context,
    file: File
) {
    try {
        // A throw from token retrieval or the upload is caught below and shown as an alert instead
        // of escaping.
        val accessToken = tokenManager.getValidAccessToken()

        // 上传头像链接到服务器
        val requestBody = mapOf("avatar_url" to avatarUrl)
        val result = ApiConfig.uploadAvatar(requestBody, accessToken)
        when (result) {
            is top.valvarex.timemachine.app.util.Result.Success -> {
                // Runs only on Success, before the success toast.
                tokenManager.loadUserInfo()
                ToastManager.showSuccess(context, "头像上传成功")
            }
            is top.valvarex.timemachine.app.util.Result.Failure -> {
                ToastManager.showAlert(context, "头像上传失败: ${result.message}")
            }
        }
    } catch (e: Exception) {
        ToastManager.showAlert(context, "头像上传失败: ${e.message}")
    } finally {
        // The finally block also runs after a Failure or an exception, so the file is removed even
        // when the upload fails.
        file.delete()
    }
}
