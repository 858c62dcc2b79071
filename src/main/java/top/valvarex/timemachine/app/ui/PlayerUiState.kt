/*
 * Immutable player UI snapshot; each field defaults to false or null.
 */
package top.valvarex.timemachine.app.ui

data class PlayerUiState(
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
