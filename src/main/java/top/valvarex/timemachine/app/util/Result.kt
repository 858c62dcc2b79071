/*
 * Two-case outcome: Success with untyped data, or Failure with a message.
 */
package top.valvarex.timemachine.app.util

sealed class Result {
    data class Success(val data: Any?) : Result()
    data class Failure(val message: String) : Result()
}
