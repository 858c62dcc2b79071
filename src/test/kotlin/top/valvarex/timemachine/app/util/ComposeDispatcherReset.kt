package top.valvarex.timemachine.app.util

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Compose's AndroidUiDispatcher outlives a test in Robolectric's sandbox, but the main looper and
 * Choreographer are cleared between tests. A dispatch still posted when a test ended is lost while
 * the dispatcher keeps it marked as scheduled and its task queued. That task is often Compose's
 * global snapshot manager, which then never applies another global state write, so no later test's
 * composition gets idle (AppNotIdleException). Before each test this clears those marks and runs
 * what was left, on the main thread, as the lost dispatch would have.
 */
class ComposeDispatcherReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val type = AndroidUiDispatcher::class.java
        // The lazy Main property is kept in the static field "Main$delegate".
        val main = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        // If no test has touched Main, nothing stale can be left behind.
        if (!main.isInitialized()) return
        // Main is a coroutine context; the dispatcher is its interceptor element.
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor]
        // Clearing both marks lets the next dispatch post to the new looper again.
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            type.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        // This runs the queued tasks now, in place of the lost dispatch.
        type.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
    }
}
