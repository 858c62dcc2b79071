/*
 * Holds four ready-made composable lambdas, each only forwarding to a render function on another
 * object, so callers can pass them as slot content without wrapping each call themselves.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable

object AudioDetailViewComposables {
    val backIconLambda: @Composable () -> Unit = @Composable {
        BackIconLambda.renderBackIcon()
    }
    val shareLabelLambda: @Composable () -> Unit = @Composable {
        ShareLabelLambda.renderShareLabel()
    }
    val editLabelRowLambda: @Composable () -> Unit = @Composable {
        EditLabelRowLambda.renderEditLabelRow()
    }
    val imageLabelRowLambda: @Composable () -> Unit = @Composable {
        ImageLabelRowLambda.renderImageLabelRow()
    }
}
