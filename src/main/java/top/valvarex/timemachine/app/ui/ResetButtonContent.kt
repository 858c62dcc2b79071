/*
 * Builds a refresh IconButton that opens the sheet by setting showSheet, but ignores clicks until
 * a classification item exists.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 创建 resetButton 内容
internal fun createResetButtonContent(audioDetailState: State<AudioDetailUiState>, showSheet: MutableState<Boolean>): @Composable () -> Unit = {
    IconButton(
        onClick = {
            // 仅在已有分类结果时打开
            if (audioDetailState.value.item != null) {
                // This click only sets the flag to true; nothing here resets it to false.
                showSheet.value = true
            }
        }
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Reset"
        )
    }
}
