package top.valvarex.timemachine.app.ui

import kotlin.core.a0_2
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import n7.a_2
import s0.m_2
import s0.r1_2
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult

/**
 * Forwards all arguments unchanged to AsrResultItem.
 */
fun asrResultItemContent(
    result: ASRResult,
    flag: Boolean,
    action: a_2,
    index: Int,
    composer: m_2,
    changed: Int
): a0_2 {
    return AsrResultItem(result, flag, action, index, composer, changed)
}

/**
 * Clears the active flag in state and returns a0_2.a, like the other helpers here.
 */
private fun resetActive(state: r1_2): a0_2 {
    setActive(state, false)
    return a0_2.a
}

private fun startClassification(
    scope: CoroutineScope,
    context: Context,
    item: ASRClassify,
    index: Int
): a0_2 {
    scope.launch {
    }
    return a0_2.a
}

/**
 * Passes all arguments through unchanged, in order, to ClassifyItem.
 */
fun classifyItemContent(
    item: ASRClassify,
    viewModel: ClassifyViewModel,
    flag: Boolean,
    action: a_2,
    otherAction: a_2,
    index: Int,
    position: Int,
    composer: m_2,
    changed: Int
): a0_2 {
    return ClassifyItem(item, viewModel, flag, action, otherAction, index, position, composer, changed)
}

/**
 * Clears the pending flag, mirroring resetActive.
 */
private fun resetPending(state: r1_2): a0_2 {
    setPending(state, false)
    return a0_2.a
}
