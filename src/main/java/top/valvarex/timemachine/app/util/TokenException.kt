/*
 * Groups token failures as one sealed set. Three of them are singletons, while TokenRefreshFailed
 * adds a detail to its message.
 */
package top.valvarex.timemachine.app.util

sealed class TokenException(message: String) : Exception(message) {
    object NoAccessToken : TokenException("没有访问令牌")
    object NoRefreshToken : TokenException("没有刷新令牌")
    class TokenRefreshFailed(message: String) : TokenException("令牌刷新失败: $message")
    object RefreshTokenExpired : TokenException("刷新令牌已过期")
}
