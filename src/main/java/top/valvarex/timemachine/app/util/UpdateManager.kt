/*
 * Checks for app updates. It fetches the server's latest version, compares its version code with
 * the installed one, and maps the result to a UiState. fetchVersionInfo caches the answer in
 * latestInfo, which skipUpdate and downloadUpdate then read. Before a successful fetch, skipping
 * does nothing and download only shows an alert. The skipped version code is stored in private
 * SharedPreferences. It only silences automatic checks, and only for updates that are not
 * mandatory.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import top.valvarex.timemachine.app.model.APIResponse

/**
 * 服务器发布的最新版本
 */
data class AppVersionInfo(
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("release_notes") val releaseNotes: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    /** 低于此版本号的安装必须更新 */
    @SerializedName("min_version_code") val minVersionCode: Int = 0
) {
    /**
     * Installed code below minVersionCode. For example, installed 5 with min 7 gives true. With
     * the default min of 0 no install with a non-negative code is forced.
     */
    fun isUpdateRequired(context: Context): Boolean = AppVersionHelper.getVersionCode(context) < minVersionCode
}

/**
 * 本机安装的版本
 */
object AppVersionHelper {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode is used from API 28 on. toInt keeps only the low 32 bits, dropping the
        // major part held in the high bits.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    }
}

/**
 * 检查更新：从服务器取最新版本，与本机版本比较
 */
object UpdateManager {
    private const val PREFS_NAME = "UpdateManager"
    private const val KEY_SKIPPED_VERSION = "skippedVersionCode"
    private val gson = Gson()

    /** 最近一次取到的版本信息，供下载与跳过使用 */
    @Volatile
    private var latestInfo: AppVersionInfo? = null

    /**
     * 获取服务器上的最新版本；服务器没有发布版本时为 null，请求失败时抛出异常
     */
    suspend fun fetchVersionInfo(context: Context): AppVersionInfo? {
        ApiConfig.init(context)
        val (bytes, code) = ApiConfig.fetchBytes(ApiConfig.getBaseUrl() + ApiConfig.PATH_APP_VERSION, "GET", context = context)
        if (code != 200) throw Exception("请求失败，状态码: $code")
        // The TypeToken keeps the generic argument, so Gson builds data as AppVersionInfo rather
        // than a map.
        val type = object : TypeToken<APIResponse<AppVersionInfo?>>() {}.type
        val response: APIResponse<AppVersionInfo?>? = gson.fromJson(String(bytes, Charsets.UTF_8), type)
        // latestInfo is overwritten even with null, so a server answer without data clears any
        // earlier cached version.
        return response?.data.also { latestInfo = it }
    }

    /**
     * LoadingState：有新版本；SuccessState：已是最新；IdleState：新版本已被跳过（仅自动检查时）；
     * ErrorState：检查失败。manual 为 true 时不理会跳过的版本。
     */
    suspend fun checkForUpdates(context: Context, manual: Boolean): UiState {
        return try {
            val info = fetchVersionInfo(context)
            // -1 stands for nothing skipped yet.
            val skipped = prefs(context).getInt(KEY_SKIPPED_VERSION, -1)
            when {
                // Example: server 12 and installed 12 gives SuccessState. Server 13, installed 12,
                // skipped 13, min 10 on an automatic check gives IdleState. The same case with min
                // 13 gives LoadingState, because 12 < 13 makes the update required.
                info == null || info.versionCode <= AppVersionHelper.getVersionCode(context) -> UiState.SuccessState
                !manual && info.versionCode == skipped && !info.isUpdateRequired(context) -> UiState.IdleState
                else -> UiState.LoadingState
            }
        } catch (e: Exception) {
            Log.e("UpdateManager", "检查更新失败", e)
            UiState.ErrorState(e.message ?: "未知错误")
        }
    }

    /** 记住用户跳过的版本，自动检查时不再提示 */
    fun skipUpdate(context: Context) {
        val info = latestInfo ?: return
        // Stores the code of the last fetched version, not one passed in. apply writes the value
        // asynchronously.
        prefs(context).edit().putInt(KEY_SKIPPED_VERSION, info.versionCode).apply()
    }

    /** 用浏览器打开新版本的下载地址 */
    fun downloadUpdate(context: Context) {
        val url = latestInfo?.downloadUrl
        if (url.isNullOrEmpty()) {
            ToastManager.showAlert(context, "暂无下载地址")
            return
        }
        // NEW_TASK is needed because the context need not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
