/*
 * Builds the activity and the root Compose tree. onCreate applies the theme, registers the share
 * API, starts a token check in the background and installs content taken from
 * ComposableSingletons. MainContent watches two TokenManager flows and shows the main tabs with a
 * floating view once the user is both logged in and registered, and the login view otherwise. It
 * also draws a stack of pushed screens on top, with the toast overlay above all of them.
 */
package top.valvarex.timemachine.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.util.ShareManager
import top.valvarex.timemachine.app.util.TokenManager
import app.compose.ComposableSingletons
import app.compose.ThemeResourceIds
import top.valvarex.timemachine.app.ui.DraggableFloatingView
import top.valvarex.timemachine.app.ui.LocalScreenNavigator
import top.valvarex.timemachine.app.ui.MainTabBar
import top.valvarex.timemachine.app.ui.TopToastOverlay
import top.valvarex.timemachine.app.ui.LoginView
import top.valvarex.timemachine.app.ui.SlideBackContainer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is already in place when the activity sets
        // up its window.
        setTheme(ThemeResourceIds.appTheme)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ShareManager.registerApi(this)
        val tokenManager = TokenManager.getInstance(this)
        // The check runs in lifecycleScope, so content is set without waiting for it, and it is
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            tokenManager.checkTokenOnLaunch()
        }
        // The cast to a composable lambda cannot be fully checked at runtime, so the unchecked
        // warning is suppressed.
        @Suppress("UNCHECKED_CAST")
        setContent(content = ComposableSingletons.instance.getThemedMainContent() as @Composable () -> Unit)
    }
}

/**
 * 应用主内容：页面栈（各页面通过 LocalScreenNavigator 压入，侧滑返回）。
 * 未登录或未完成注册引导时是登录页（引导页由登录页压入页面栈），之后是主界面。
 */
@Composable
fun MainContent() {
    val tokenManager = TokenManager.getInstance(LocalContext.current)
    val loggedIn by tokenManager.loggedInFlow.collectAsState()
    val registrationCompleted by tokenManager.registrationCompletedFlow.collectAsState()
    // Both flags must be true. For example, a user who is logged in but has not finished
    // registration still sees LoginView.
    val signedIn = loggedIn && registrationCompleted
    // 进入主界面或退出登录时换一个空的页面栈，引导页等随之关闭
    val screens = remember(signedIn) { mutableStateListOf<@Composable (() -> Unit) -> Unit>() }
    // Pushing a screen appends it to the list, and Box draws later children above earlier ones, so
    // the newest screen is on top.
    val navigator: (@Composable (() -> Unit) -> Unit) -> Unit = { screens.add(it) }
    CompositionLocalProvider(LocalScreenNavigator provides navigator) {
        Box(Modifier.fillMaxSize()) {
            if (signedIn) {
                // 主界面（MainTabBar）
                MainTabBar()
                // 悬浮录音按钮
                DraggableFloatingView()
            } else {
                LoginView()
            }
            // Each screen is keyed by its own lambda, so its state stays with it when others are
            // removed. The back gesture and the screen's own close callback both remove that same
            // entry.
            screens.forEach { screen ->
                key(screen) {
                    SlideBackContainer(onBack = { screens.remove(screen) }) {
                        screen { screens.remove(screen) }
                    }
                }
            }
            // Drawn last so toasts stay above every pushed screen.
            TopToastOverlay()
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(text = "Hello $name!", modifier = modifier)
}
