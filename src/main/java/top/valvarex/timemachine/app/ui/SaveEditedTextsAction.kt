/*
 * Packages saving edited texts as a no-argument function object. When invoked, it forwards its
 * held scope, classifier, context, edited list state and view-mode state to saveEditedTextsAsync.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify

internal class SaveEditedTextsAction(
    private val scope: CoroutineScope,
    private val classify: ASRClassify,
    private val context: Context,
    private val editingState: MutableState<List<UIAudioDetail>>,
    private val viewModeState: MutableState<ViewMode>,
) : () -> Unit {
    override fun invoke() = saveEditedTexts()

    private fun saveEditedTexts() = saveEditedTextsAsync(scope, classify, context, editingState, viewModeState)
}
