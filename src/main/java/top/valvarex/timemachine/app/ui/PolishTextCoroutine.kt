/*
 * Waits 800 ms, then adds a polished-result prefix to the input text, but only if busyState is
 * still true.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun PolishTextCoroutine(busyState: MutableState<Boolean>, inputText: MutableState<String>) {
    delay(800)
    if (busyState.value) {
        inputText.value = "✨ AI 润色后的内容: ${inputText.value}"
    }
}
