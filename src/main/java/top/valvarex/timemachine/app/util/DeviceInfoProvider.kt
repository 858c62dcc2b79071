/*
 * Builds one flat map that describes the app version, device model, OS release, default display
 * size, carrier, time zone and language. collectDeviceInfo reads every value fresh on each call
 * from system services, Build constants and the JVM defaults, and it calls getAppVersion and
 * getDeviceModel for two of the entries. The object holds no state, so its functions can be called
 * in any order.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Locale
import java.util.TimeZone

/**
 * 统一设备信息收集工具，提供一致的设备信息收集能力。
 *
 * 收集 login_method、device_type、device_model、os_version、screen_*、network_type、carrier、app_version、timezone、language 等字段。
 */
object DeviceInfoProvider {
    /**
     * 获取应用版本号
     */
    private fun getAppVersion(context: Context): String {
        // Falls back to 1.0.0 both when versionName is null and when the package lookup throws, so
        // the map gets a string either way.
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * 收集并返回设备信息
     * 
     * @param context Context
     * @return 设备信息Map
     */
    fun collectDeviceInfo(context: Context): Map<String, Any> {
        // This is a hard cast, so a null or non-WindowManager result throws here; the telephony
        // lookup below uses a safe cast instead.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // Fills the metrics in place for the default display: width and height are pixel counts,
        // and density is a Float scale factor.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        
        // as? yields null when no TelephonyManager is available, and the carrier line then falls
        // back to unknown.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        
        // 默认网络类型（简化实现，Android的网络类型获取比较复杂）
        val networkType = "unknown"
        val carrier = telephonyManager?.networkOperatorName ?: "unknown"
        
        // The values mix String, Int and Float, hence Map<String, Any>; login_method, device_type,
        // os_name and network_type are fixed constants.
        return mapOf(
            // 登录方式
            "login_method" to "android_app",
            
            // 应用版本
            "app_version" to getAppVersion(context),
            
            // 设备信息
            "device_type" to "mobile",
            "device_model" to getDeviceModel(),
            "os_name" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            
            // 屏幕信息
            "screen_width" to displayMetrics.widthPixels,
            "screen_height" to displayMetrics.heightPixels,
            "screen_density" to displayMetrics.density,
            
            // 网络信息
            "network_type" to networkType,
            "carrier" to carrier,
            
            // 时区信息
            "timezone" to TimeZone.getDefault().id,
            
            // 语言信息
            "language" to Locale.getDefault().language
        )
    }
    
    /**
     * 获取设备型号名称
     * @return 设备型号（制造商 + 型号），例如 "Samsung SM-G973F"
     */
    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Manufacturer and model are joined with a single space, with no trimming or
        // deduplication.
        return "$manufacturer $model"
    }
}
