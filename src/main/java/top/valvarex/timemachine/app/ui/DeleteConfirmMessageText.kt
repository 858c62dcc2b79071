/*
 * Emits the message asking the user to confirm irreversibly deleting an audio file.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteConfirmMessageText {
    @Composable
    operator fun invoke() {
        Text("确定要删除这个音频文件吗？此操作不可撤销。")
    }
}
