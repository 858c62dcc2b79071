package top.valvarex.timemachine.app.util

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Toast管理器，使用SharedFlow来管理toast消息
 */
object ToastManager {
    // 使用SharedFlow分发toast消息
    private val toastFlow = MutableSharedFlow<ToastData>(extraBufferCapacity = 1)
    /**
     * Read-only view for UI collectors. With extraBufferCapacity 1, one toast can wait while a
     * collector is busy; further emits suspend inside the launched coroutine.
     */
    val sharedToastFlow: SharedFlow<ToastData> = toastFlow.asSharedFlow()
    
    // 用于发送toast消息的协程作用域
    private val scope = MainScope()
    
    /**
     * 显示toast消息
     * @param context 上下文
     * @param message 消息内容
     * @param type toast类型
     * @param duration 显示时长
     */
    private fun showToast(
        context: Context,
        message: String,
        type: ToastType,
        duration: Int
    ) {
        // 如果有订阅者，使用新的自定义toast
        if (toastFlow.subscriptionCount.value > 0) {
            // Launching in MainScope keeps showToast non-suspending even when emit has to wait for
            // buffer space.
            scope.launch {
                // Maps the Toast length constant to milliseconds: LENGTH_LONG gives 3500, anything
                // else gives 2000, which matches the ToastData default.
                val durationMs = if (duration == Toast.LENGTH_LONG) 3500L else 2000L
                toastFlow.emit(ToastData(message, type, durationMs))
            }
        } else {
            // 如果没有订阅者（如在非Compose环境中），使用系统toast作为后备
            Toast.makeText(context, message, duration).show()
        }
    }
    
    /**
     * 显示普通Toast消息
     */
    fun show(context: Context, message: String) {
        showToast(context, message, ToastType.NORMAL, Toast.LENGTH_SHORT)
    }

    /**
     * 显示错误Toast消息
     * @param context 上下文
     * @param message 错误消息内容
     */
    fun showError(context: Context, message: String) {
        // showError, showFailure and showAlert all produce the same ERROR toast with the long
        // duration.
        showToast(context, message, ToastType.ERROR, Toast.LENGTH_LONG)
    }

    /**
     * 显示失败Toast消息（与错误样式一致）
     */
    fun showFailure(context: Context, message: String) {
        showToast(context, message, ToastType.ERROR, Toast.LENGTH_LONG)
    }
    
    /**
     * 显示信息Toast消息
     * @param context 上下文
     * @param message 信息消息内容
     */
    fun showInfo(context: Context, message: String) {
        // Info, success and warning toasts use the short length, so they last 2000 ms in the
        // custom toast.
        showToast(context, message, ToastType.INFO, Toast.LENGTH_SHORT)
    }
    
    /**
     * 显示警告信息Toast消息（与错误样式一致）
     * @param context 上下文
     * @param message 警告消息内容
     */
    fun showAlert(context: Context, message: String) {
        showToast(context, message, ToastType.ERROR, Toast.LENGTH_LONG)
    }
    
    /**
     * 显示成功Toast消息
     * @param context 上下文
     * @param message 成功消息内容
     */
    fun showSuccess(context: Context, message: String) {
        showToast(context, message, ToastType.SUCCESS, Toast.LENGTH_SHORT)
    }
    
    /**
     * 显示警告Toast消息
     * @param context 上下文
     * @param message 警告消息内容
     */
    fun showWarning(context: Context, message: String) {
        showToast(context, message, ToastType.WARNING, Toast.LENGTH_SHORT)
    }
}
