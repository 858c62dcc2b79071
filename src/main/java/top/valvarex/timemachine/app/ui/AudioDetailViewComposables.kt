package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable

/**
 * Each slot lambda is one stable instance held by the object, so callers reuse it instead of
 * building a new lambda.
 */
object AudioDetailViewComposables {
    val backIconLambda: @Composable () -> Unit = @Composable {
        BackIconLambda.renderBackIcon()
    }
    val shareLabelLambda: @Composable () -> Unit = @Composable {
        ShareLabelLambda.renderShareLabel()
    }
    val labelRowLambdaA: @Composable () -> Unit = @Composable {
        LabelRowLambdaA.renderLabelRowA()
    }
    val labelRowLambdaB: @Composable () -> Unit = @Composable {
        LabelRowLambdaB.renderLabelRowB()
    }
}
