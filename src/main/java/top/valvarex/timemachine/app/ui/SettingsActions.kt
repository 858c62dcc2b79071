/*
 * Holds the account and system-settings actions behind the settings screen. signOut clears the
 * stored tokens and then the cached family data. revokeAccount brackets a DELETE request with
 * onResult(true) and onResult(false), so a caller can use the flag as a busy indicator, and it
 * calls signOut only after the server accepts. The two open functions start system settings
 * screens for this package.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

/**
 * 退出登录：清除令牌与本地家庭缓存；loggedInFlow 变为 false 后回到登录页
 */
fun signOut(context: Context, tokenManager: TokenManager) {
    tokenManager.logout()
    FamilyMemberManager.getInstance(context).clearCache()
}

/**
 * 注销账户：在服务器删除账户后退出登录。onResult(true) 表示请求开始，onResult(false) 表示结束
 */
suspend fun revokeAccount(context: Context, tokenManager: TokenManager, onResult: (Boolean) -> Unit) {
    // Reported before the request starts, so the caller can show progress while the suspend call
    // waits on the network.
    onResult(true)
    try {
        val (bytes, code) = ApiConfig.fetchBytes(ApiConfig.getBaseUrl() + ApiConfig.PATH_USER_ACCOUNT, "DELETE", context = context)
        // Only exactly 200 counts as success; any other code, including other 2xx codes, shows the
        // code and keeps the user signed in.
        if (code == 200) {
            ToastManager.showSuccess(context, "账户已注销")
            signOut(context, tokenManager)
        } else {
            Log.e("ProfileView", "注销账户失败: $code ${String(bytes, Charsets.UTF_8)}")
            ToastManager.showError(context, "注销失败，状态码: $code")
        }
    } catch (e: Exception) {
        Log.e("ProfileView", "注销账户异常", e)
        ToastManager.showError(context, "注销失败: ${e.message}")
    } finally {
        // Runs after success, after a failure status and after an exception alike, so the busy
        // flag is always cleared.
        onResult(false)
    }
}

/** 打开本应用的系统通知设置 */
fun openNotificationSettings(context: Context) {
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
    // which is why both functions add it.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** 打开本应用的系统应用详情页 */
fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
