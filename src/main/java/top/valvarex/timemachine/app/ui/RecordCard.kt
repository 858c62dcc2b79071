package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult

/**
 * Forwards all arguments unchanged to AsrResultItem.
 */
fun asrResultItemContent(
    result: ASRResult,
    flag: Boolean,
    action: () -> Unit,
    index: Int,
    composer: Composer,
    changed: Int
): Unit {
    return AsrResultItem(result, flag, action, index, composer, changed)
}

/**
 * Clears the active flag in state and returns Unit, like the other helpers here.
 */
private fun resetActive(state: MutableState<Boolean>): Unit {
    setActive(state, false)
    return Unit
}

private fun startClassification(
    scope: CoroutineScope,
    context: Context,
    item: ASRClassify,
    index: Int
): Unit {
    scope.launch {
    }
    return Unit
}

/**
 * Passes all arguments through unchanged, in order, to ClassifyItem.
 */
fun classifyItemContent(
    item: ASRClassify,
    viewModel: ClassifyViewModel,
    flag: Boolean,
    action: () -> Unit,
    otherAction: () -> Unit,
    index: Int,
    position: Int,
    composer: Composer,
    changed: Int
): Unit {
    return ClassifyItem(item, viewModel, flag, action, otherAction, index, position, composer, changed)
}

/**
 * Clears the pending flag, mirroring resetActive.
 */
private fun resetPending(state: MutableState<Boolean>): Unit {
    setPending(state, false)
    return Unit
}
