/*
 * Shows an icon button whose click runs the primary callback when one is given and the fallback
 * otherwise.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import top.valvarex.timemachine.app.ui.AddMemberLambdas

/** 图标按钮：点击时优先调用首个回调，否则调用回退回调。 */
internal class DialogActionButton(
    private val primary: (() -> Unit)?,
    private val fallback: () -> Unit
) {
    @Composable
    fun RenderContent() {
        // Keyed on both callbacks, so a new primary or fallback rebuilds the click lambda; while
        // primary is null, every click goes to fallback.
        val onClick = remember(primary, fallback) {
            { invokeFirstNonNull(primary, fallback) }
        }

        IconButton(
            onClick = onClick,
            content = AddMemberLambdas.backButtonIcon
        )
    }

    // 按优先级调用：primary 不为空则调用 primary，否则调用 fallback。
    private fun invokeFirstNonNull(first: (() -> Unit)?, other: () -> Unit) {
        if (first != null) first.invoke() else other()
    }
}
