package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Hosts [content] under a page stack the way MainContent does, so LocalScreenNavigator works. */
@Composable
fun ScreenStackHost(content: @Composable () -> Unit) {
    // Each page receives its own close callback. Pages are drawn after the content in list order,
    // so the last one added is on top.
    val screens = remember { mutableStateListOf<@Composable (() -> Unit) -> Unit>() }
    val navigator: (@Composable (() -> Unit) -> Unit) -> Unit = { screens.add(it) }
    CompositionLocalProvider(LocalScreenNavigator provides navigator) {
        Box(Modifier.fillMaxSize()) {
            content()
            screens.forEach { screen ->
                key(screen) {
                    // A back swipe and the page's own close callback both remove the page.
                    SlideBackContainer(onBack = { screens.remove(screen) }) {
                        screen { screens.remove(screen) }
                    }
                }
            }
        }
    }
}

/**
 * Collects ToastManager's messages the way the app's toast overlay does (with a collector present,
 * ToastManager shows no system toast, which would need a Looper on whatever thread a request
 * resumes on). Call [stop] after the test.
 */
class ToastRecorder {
    /**
     * Messages are added on IO threads and read from the test thread.
     */
    val messages = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Starting undispatched subscribes the collector before the constructor returns.
     */
    private val job = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
        top.valvarex.timemachine.app.util.ToastManager.sharedToastFlow.collect { messages.add(it.message) }
    }

    fun stop() = job.cancel()
}
