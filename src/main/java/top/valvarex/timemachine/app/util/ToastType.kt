/*
 * The kinds of toast message the app tells apart.
 */
package top.valvarex.timemachine.app.util

/**
 * Toast类型
 */
enum class ToastType {
    ERROR, INFO, SUCCESS, WARNING, NORMAL
}
