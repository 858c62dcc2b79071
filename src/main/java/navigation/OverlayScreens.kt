package navigation

import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.ui.RecordActivityComposables

/**
 * 从记录页“+”菜单压入的页面
 */
object OverlayScreens {
    /** “我的收藏”页面；页面内容收到关闭自身的回调 */
    fun favoritesScreen(): @Composable (() -> Unit) -> Unit = RecordActivityComposables.favoritesScreen
}
