/*
 * Holds each piece of fixed chat-screen UI (title, icons, divider, retry and share labels) as a
 * composable lambda stored in a private property and handed out by a matching getter. Each
 * property is built once when the object is first used, so every getter call returns the same
 * lambda instance.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The receiver types decide where each piece can go: RowScope ones only inside Row content,
 * LazyItemScope ones only as lazy-list items, and plain ones in any composable slot.
 */
object ChatViewComposables {

    // ---- aiTitle / topAppBar ----
    private val aiTitleLambda: @Composable () -> Unit = { Text("AI助手") }
    /**
     * The contentDescription strings are what screen readers announce for these icons.
     */
    private val backButtonLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }
    private val historyIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.History, contentDescription = "历史记录")
    }

    // ---- divider ----
    private val dividerItemLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(1.dp))
    }

    // ---- retryButton ----
    private val retryButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("重试", fontSize = 14.sp)
    }

    // ---- share options ----
    private val shareFriendButtonLambda: @Composable RowScope.() -> Unit = { Text("分享给好友") }
    private val shareMomentsButtonLambda: @Composable RowScope.() -> Unit = { Text("分享到朋友圈") }
    /**
     * Unlike the two button contents above, this has no receiver, so it fits title or label slots.
     */
    private val shareWeChatLabelLambda: @Composable () -> Unit = { Text("分享到微信") }

    fun aiTitlePainter(): @Composable () -> Unit {
        return aiTitleLambda
    }

    fun backButtonPainter(): @Composable () -> Unit {
        return backButtonLambda
    }

    fun historyIconPainter(): @Composable () -> Unit {
        return historyIconLambda
    }

    /**
     * Used as a lazy-list item body; it only adds 1dp of empty space and draws no colour.
     */
    fun dividerItemPainter(): @Composable LazyItemScope.() -> Unit {
        return dividerItemLambda
    }

    /**
     * Lays out a 16dp icon, a 6dp gap and 14sp text; the icon has a null description because the
     * text beside it already names the action.
     */
    fun retryButtonPainter(): @Composable RowScope.() -> Unit {
        return retryButtonLambda
    }

    fun shareFriendButtonPainter(): @Composable RowScope.() -> Unit {
        return shareFriendButtonLambda
    }

    fun shareMomentsButtonPainter(): @Composable RowScope.() -> Unit {
        return shareMomentsButtonLambda
    }

    fun shareWeChatLabelPainter(): @Composable () -> Unit {
        return shareWeChatLabelLambda
    }

    /**
     * Defined after the getters, but object properties are set before any getter can run, so this
     * order is harmless.
     */
    private val chooseShareMethodLabelLambda: @Composable () -> Unit = {
        Text("请选择分享方式")
    }

    fun chooseShareMethodLabelPainter(): @Composable () -> Unit {
        return chooseShareMethodLabelLambda
    }
}
