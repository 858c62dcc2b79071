package top.valvarex.timemachine.app.util

/**
 * Toast数据类，包含消息内容、类型和显示时长
 */
data class ToastData(
    val message: String,
    val type: ToastType,
    val duration: Long = 2000L, // 默认2秒
    val timestamp: Long = System.currentTimeMillis()
)
