package top.valvarex.timemachine.app.ui

import k1.g_2
import t.b0_2
import t.s_2
import v1.f0_2

class CollectLauncher(val block: () -> Unit, val onResult: (Boolean) -> Unit) {
    class TimedCollectorAction(val block: () -> Unit, val onResult: (Boolean) -> Unit) {
        suspend operator fun invoke(scope: s_2, offset: g_2) {
            // block runs before the wait, so it fires even when the wait then throws.
            block()
            // 等待正常结束时回调 false，出现异常时回调 true
            try {
                scope.k1()
                onResult(false)
            } catch (e: Exception) {
                // Cancellation is an Exception too, so it also reports true.
                onResult(true)
            }
        }
    }

    suspend fun invokeOnScope(scope: f0_2) {
        val action = TimedCollectorAction(block, onResult)
        b0_2.j(scope, onPress = { offset -> action(this, offset) })
    }
}
