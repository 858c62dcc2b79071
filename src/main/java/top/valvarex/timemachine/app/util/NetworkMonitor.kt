/*
 * Keeps a process-wide connectivity snapshot in state flows: a connected flag, a transport label
 * and the time of the last update. Only the connected flag is exposed. The snapshot changes only
 * when refresh or checkNetworkAvailable re-reads the platform state through the lazily cached
 * ConnectivityManager. checkNetworkAvailable refreshes first and then stops early when no
 * validated interface exists. Otherwise it sends a HEAD request to the URL from a string resource,
 * so a usable interface and real internet reachability both count.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.valvarex.timemachine.app.R

object NetworkMonitor {
    /**
     * Starts as true, so collectors see a connected state until the first refresh reads the real
     * one.
     */
    private val _isConnected = MutableStateFlow(true)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _networkType = MutableStateFlow("未知")
    private val networkType: StateFlow<String> = _networkType.asStateFlow()

    private val _lastUpdate = MutableStateFlow(System.currentTimeMillis())
    private val lastUpdate: StateFlow<Long> = _lastUpdate.asStateFlow()

    /**
     * Filled on the first successful lookup in updateNetworkState and reused on every later call.
     */
    private var connectivityManager: ConnectivityManager? = null

    private fun transportName(capabilities: NetworkCapabilities): String {
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝网络"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "有线网络"
            else -> "未知"
        }
    }

    // 测试互联网可达性
    private suspend fun checkInternetReachable(context: Context): Boolean = suspendCancellableCoroutine { cont ->
        try {
            // 用 HEAD 请求测试可达性，状态码小于 400 视为成功
            val url = URL(context.getString(R.string.network_check_url))
            // The connect and read block inside the suspend block on the caller's dispatcher, and
            // each is capped at 5 seconds.
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val responseCode = connection.responseCode
            connection.disconnect()
            // Any code below 400, such as 204 or 301, counts as reachable, while 404 or 503 does
            // not.
            val success = responseCode < 400

            AppLogger.d("网络连接测试结果: ${if (success) "成功" else "失败"} - 状态码: $responseCode", LogCategory.NETWORK)
            cont.resume(success)
        } catch (e: Exception) {
            AppLogger.warn("网络连接测试失败: ${e.message}", LogCategory.NETWORK)
            cont.resume(false)
        }
    }

    private fun updateNetworkState(context: Context) {
        // The manager is looked up on first use; without one the previous state is left untouched.
        val cm = connectivityManager ?: context.getSystemService(ConnectivityManager::class.java)?.also { connectivityManager = it } ?: return
        // With no active network, the snapshot resets to disconnected and unknown, and the
        // timestamp is still bumped.
        val network = cm.activeNetwork
        if (network == null) {
            _isConnected.value = false
            _networkType.value = "未知"
            _lastUpdate.value = System.currentTimeMillis()
            return
        }
        val capabilities = cm.getNetworkCapabilities(network)
        if (capabilities == null) {
            _isConnected.value = false
            _networkType.value = "未知"
            _lastUpdate.value = System.currentTimeMillis()
            return
        }

        // 记录状态变化，用于调试日志
        val wasConnected = _isConnected.value
        // Both INTERNET and VALIDATED are required. A network the system has not validated, such
        // as one behind a captive portal, therefore counts as disconnected.
        val isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        _isConnected.value = isConnected
        // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports is
        // labelled WiFi.
        _networkType.value = transportName(capabilities)
        _lastUpdate.value = System.currentTimeMillis()

        // 记录状态变化
        if (wasConnected != isConnected) {
            AppLogger.d("全局网络状态更新 - 可达性: ${if (isConnected) "是" else "否"}, 网络类型: ${_networkType.value}", LogCategory.NETWORK)
        }
    }

    /**
     * Re-reads the state synchronously. The context is used only for the first manager lookup.
     */
    fun refresh(context: Context) {
        updateNetworkState(context)
    }

    // 检查网络是否可用
    suspend fun checkNetworkAvailable(context: Context): Boolean {
        // Refreshes first so the decision uses current platform state and not a stale flag.
        refresh(context)

        // 首先检查基础网络连接
        if (!_isConnected.value) {
            AppLogger.warn("基础网络检查失败：无可用网络接口", LogCategory.NETWORK)
            return false
        }

        // 然后测试实际互联网可达性
        return checkInternetReachable(context)
    }
}
