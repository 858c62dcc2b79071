/*
 * Models screen state as idle, loading, success, or an error that carries a message, so when
 * checks can cover every case.
 */
package top.valvarex.timemachine.app.util

// 状态类
sealed class UiState {
    object IdleState : UiState()
    object LoadingState : UiState()
    object SuccessState : UiState()
    data class ErrorState(val message: String) : UiState() {
        override fun toString(): String = "Error(message=$message)"
    }
}
