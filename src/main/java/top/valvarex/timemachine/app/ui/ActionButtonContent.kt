/*
 * Builds a back-arrow IconButton whose click runs primaryAction if given, else secondaryAction;
 * the elvis never calls both, since a non-null primaryAction's invoke returns Unit, not null.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// 创建 actionButton 内容
internal fun createActionButtonContent(primaryAction: (() -> Unit)?, secondaryAction: () -> Unit): @Composable () -> Unit = {
    val action = {
        primaryAction?.invoke() ?: secondaryAction()
    }
    
    IconButton(onClick = action) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null
        )
    }
}
