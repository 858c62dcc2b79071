package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * onBack runs only when backAction is null, so a single tap never calls both.
 */
internal class AgreementLinkContent(
    private val backAction: (() -> Unit)?,
    private val onBack: () -> Unit
) {
    @Composable
    fun renderContent() {
        IconButton(
            onClick = { invokeFirstOrSecond(backAction, onBack) },
            content = PrivacyPolicyComposables.privacyPolicyBackButton
        )
    }

    // 有侧滑返回回调时优先使用，否则调用 onBack
    private fun invokeFirstOrSecond(first: (() -> Unit)?, second: () -> Unit) {
        if (first != null) {
            first.invoke()
        } else {
            second.invoke()
        }
    }
}
