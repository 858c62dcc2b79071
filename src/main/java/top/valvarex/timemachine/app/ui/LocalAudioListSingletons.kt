/*
 * Stores each label and icon composable once as a lambda in an object, so every read returns the
 * same instance across recompositions.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object LocalAudioListSingletons {
    val backButtonIconLambda: @Composable () -> Unit = { BackButtonIcon() }
    /**
     * The RowScope receiver fits content slots such as those of Material3 buttons. The back-icon
     * and dialog-text lambdas take no receiver.
     */
    val refreshButtonLambda: @Composable RowScope.() -> Unit = { RefreshButtonText() }
    val audioAnalysisButtonLambda: @Composable RowScope.() -> Unit = { AudioAnalysisButtonContent() }
    val viewTextButtonLambda: @Composable RowScope.() -> Unit = { ViewTextButtonContent() }
    val deleteButtonLambda: @Composable RowScope.() -> Unit = { DeleteButtonText() }
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { CancelButtonText() }
    val deleteFileTitleLambda: @Composable () -> Unit = { DeleteFileTitleText() }
    val deleteConfirmMessageLambda: @Composable () -> Unit = { DeleteConfirmMessageText() }
}
