/*
 * Holds composable lambdas that render fixed labels for two buttons, a cancel button and a name
 * field's label and placeholder.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each field is a public mutable var. Assigning one replaces that content for every composition
 * that reads it afterwards.
 */
object FamilyRoleSelectionLambdas {
    @JvmField
    var nextStepButtonText: @Composable RowScope.() -> Unit = {
        Text("下一步", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    @JvmField
    var confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("确定")
    }
    @JvmField
    var cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    @JvmField
    var memberNamePlaceholder: @Composable () -> Unit = {
        Text("请输入新的成员称谓")
    }
    @JvmField
    var memberNameLabel: @Composable () -> Unit = {
        Text("成员称谓")
    }
}
