/*
 * Provides fixed-text composable lambdas for a dialog: a cancel label typed for a RowScope slot
 * and a plain title. Each one is built by a private object.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal object DialogueContentComposables {
    private object CancelTextButtonContent { @Composable fun RowScope.renderCancelLabel() { Text("取消") } }
    private object FamilyMemberTitleContent { @Composable fun renderFamilyMemberTitle() { Text("选择家庭成员") } }

    /**
     * The RowScope receiver lets this be passed as button content.
     */
    val textButtonContent: @Composable RowScope.() -> Unit = { CancelTextButtonContent.run { renderCancelLabel() } }
    val familyMemberTitleContent: @Composable () -> Unit = { FamilyMemberTitleContent.renderFamilyMemberTitle() }
}
