/*
 * Collects (index, offset) scroll pairs from a flow and writes each pair to the Android error log
 * under the ChatViewScroll tag.
 */
package top.valvarex.timemachine.app.ui

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scroll offset logger for list state.
 */
object ScrollOffsetLogger : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        logScrollOffset(value)
    }
    
    private suspend fun logScrollOffset(value: Pair<Int, Int>) {
        Log.e("ChatViewScroll", "Scroll Offset: index=${value.first}, offset=${value.second}")
    }
}
