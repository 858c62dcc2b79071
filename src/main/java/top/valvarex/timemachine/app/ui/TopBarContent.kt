/*
 * Draws the trailing action button of the top bar and drives the shared view mode. In Normal mode
 * it shows an edit button; in Edit or Card mode it shows a done button. The player, coroutine
 * scope, classify data, context and list of edited details are held so the click handlers can
 * reach them. The handlers change state only through viewMode, and in Edit mode they also hand the
 * edited list to SaveEditedTextsAction.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.AudioPlayer

internal class TopBarContent(
    private val player: AudioPlayer,
    private val scope: CoroutineScope,
    private val classify: ASRClassify,
    private val context: Context,
    private val viewMode: MutableState<ViewMode>,
    private val editingState: MutableState<List<UIAudioDetail>>,
) {
    /**
     * The player is slowed to half speed before the mode switch, so playback is already slowed by
     * the time edit mode shows.
     */
    private fun startEditing(player: AudioPlayer, viewMode: MutableState<ViewMode>) {
        player.setHalfSpeed()
        viewMode.value = ViewMode.Edit
    }

    private fun onDoneClick(
        viewMode: MutableState<ViewMode>,
        scope: CoroutineScope,
        classify: ASRClassify,
        context: Context,
        editing: MutableState<List<UIAudioDetail>>,
    ) {
        // Only Edit mode runs the save action, and viewMode is passed along with the other values.
        // Card mode just goes back to Normal without saving.
        if (viewMode.value == ViewMode.Edit) {
            SaveEditedTextsAction(scope, classify, context, editing, viewMode)()
        } else {
            viewMode.value = ViewMode.Normal
        }
    }

    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Reading viewMode.value here makes the button recompose when the mode changes.
        when (viewMode.value) {
            ViewMode.Normal -> {
                // The edit lambda is rebuilt only when player changes.
                val onClick = remember(player) {
                    { startEditing(player, viewMode) }
                }
                TextButton(onClick = onClick, content = AudioTextComposables.editButtonLambda)
            }
            ViewMode.Edit, ViewMode.Card -> {
                // The done lambda is rebuilt only when scope, classify or context change; viewMode
                // and editingState are captured from the fields.
                val onClick = remember(scope, classify, context) {
                    {
                        onDoneClick(
                            viewMode = viewMode,
                            scope = scope,
                            classify = classify,
                            context = context,
                            editing = editingState
                        )
                    }
                }
                TextButton(onClick = onClick, content = AudioTextComposables.doneButtonLambda)
            }
            else -> {}
        }
    }
}
