/*
 * Each composable lambda is stored as a val in a singleton object, so it is created once and every
 * caller gets the same reference instead of a new lambda on each recomposition. Lambdas typed
 * RowScope.() -> Unit fit Material3 button content slots; the plain () -> Unit ones fit icon,
 * title and text slots.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content for the chat history list: icons, button labels and dialog texts.
internal object ChatHistoryListSingletons {
    /**
     * The content description "关闭" (close) is what screen readers announce; the tint follows the
     * theme's onSurfaceVariant colour.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "关闭",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The icon's content description is null because the "新建对话" (new chat) text beside it already
     * labels the button; the 8.dp spacer separates the 20.dp icon from the text.
     */
    val newChatButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "新建对话",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The fourth positional argument is the tint, so the icon is drawn in the theme's error colour
     * at 16.dp.
     */
    val deleteIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            "删除",
            Modifier.size(16.dp),
            MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Colour must stay in step with the icon tint in deleteIconLambda.
     */
    val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteDialogTitleLambda: @Composable () -> Unit = {
        Text("删除对话")
    }

    /**
     * The message asks the user to confirm deleting the chat and warns that it cannot be undone.
     */
    val deleteDialogMessageLambda: @Composable () -> Unit = {
        Text("确定要删除这个对话吗？此操作无法撤销。")
    }

    val historyTitleLambda: @Composable () -> Unit = {
        Text("对话历史")
    }

    val backIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            "返回",
        )
    }

    val doneButtonLambda: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    /**
     * Renders exactly the same icon, spacing and text as newChatButtonLambda, so keeping the two
     * matching means editing both.
     */
    val newChatButtonSecondaryLambda: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "新建对话",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
