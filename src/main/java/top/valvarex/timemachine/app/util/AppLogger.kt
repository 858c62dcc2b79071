package top.valvarex.timemachine.app.util

/**
 * 统一日志工具，内部使用 Logger 单例
 *
 * 这是一个门面模式实现，统一对外提供日志方法
 * 内部实际调用使用 Logger 单例对象
 */
object AppLogger {
    fun d(message: String, category: LogCategory = LogCategory.SYSTEM) {
        Logger.info(message, category)
    }

    fun warn(message: String, category: LogCategory = LogCategory.SYSTEM) {
        Logger.warn(message, category)
    }

    fun e(message: String, category: LogCategory = LogCategory.SYSTEM) {
        Logger.error(message, category)
    }

    /**
     * 记录错误日志
     * @param tag 日志标签
     * @param message 日志消息
     * @param e 可选的异常对象
     */
    fun logError(tag: String, message: String, e: Throwable? = null) {
        // Only the exception message is appended, not its stack trace; a null message prints as
        // "null".
        val fullMessage = if (e != null) {
            "$message | Error: ${e.message}"
        } else {
            message
        }
        Logger.error(fullMessage, tag = tag)
    }
}
