package top.valvarex.timemachine.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.LocalAudioListSingletons

/**
 * Icon button that runs [onBackPressed], or [fallbackOnBack] when [onBackPressed] is null.
 */
internal fun IconButtonContent(
    onBackPressed: (() -> Unit)?,
    fallbackOnBack: () -> Unit
): @Composable () -> Unit = {
    IconButton(
        onClick = {
            onBackPressed?.let { it() } ?: fallbackOnBack()
        },
        content = LocalAudioListSingletons.backButtonIconLambda
    )
}
