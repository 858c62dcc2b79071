package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * Handles selection of a hint card and forwards it to state.
 */
class ClassifySelectHandler(
    private val selectedClassify: MutableState<ASRClassify?>
) {
    /**
     * Handles a hint selection event.
     */
    fun onClassifySelected(classify: ASRClassify) {
        // Replaces whatever classification the shared state held before.
        selectedClassify.value = classify
    }
}
