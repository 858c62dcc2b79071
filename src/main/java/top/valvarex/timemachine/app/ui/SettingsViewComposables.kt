package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Composable lambdas used by SettingsView. These contain Compose UI that
 * doesn't capture Android Context.
 */
internal object SettingsViewComposables {
    /**
     * Held as object properties, so the same lambda instances are passed on every recomposition.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回", tint = Color.White)
    }

    /**
     * Shows AboutView, and onBack is passed through unchanged.
     */
    val aboutViewLambda: @Composable (onBack: () -> Unit) -> Unit = { onBack ->
        AboutView(onBack)
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val exitButtonLambda: @Composable RowScope.() -> Unit = {
        Text("退出", color = Color(0xFFFF3B30))
    }

    val cancelDialogButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
