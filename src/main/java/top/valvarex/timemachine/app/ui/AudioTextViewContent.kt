/*
 * Renders one page-loaded list of speech-recognition lines and the dialogs used to edit them, and
 * provides helpers to play lines and save a new speaker. AudioTextViewContent has no state of its
 * own: every view decision reads state holders it is given, and every click writes back into them.
 * renderContent shows one of four states in a fixed priority order: initial spinner, error with
 * retry, empty message, or the list. Each list row is either an editable text field or a tappable
 * row, depending on viewModeState. Tapping a row's speaker or text sets the states that open the
 * member-picker dialog or start playback.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager

/**
 * All fields are Compose state holders or services supplied by the caller. When renderContent
 * reads them during composition, the screen subscribes to them, so any write from clicks, dialogs
 * or loadTextPage redraws it. Several fields are passed on unchanged to other classes rather than
 * used here.
 */
internal class AudioTextViewContent(

    internal val loadingState: MutableState<Boolean>,
    internal val detailState: MutableState<UIAudioDetail?>,
    internal val membersState: State<List<FamilyMember>>,
    private val pageState: MutableIntState,
    internal val manager: FamilyMemberManager,
    internal val scope: CoroutineScope,
    internal val userId: Int?,
    private val startTime: Long,
    internal val classify: ASRClassify,
    internal val context: Context,
    internal val pageSize: Int,
    internal val scrollingState: MutableState<Boolean>,
    internal val errorState: MutableState<String?>,
    internal val focusedState: MutableState<Boolean>,
    internal val busyState: MutableState<Boolean>,
    internal val resultListState: MutableState<List<UIAudioDetail>>,
    internal val selectedDetailState: MutableState<UIAudioDetail?>,
    private val editingState: MutableState<Boolean>,
    internal val player: AudioPlayer,
    internal val viewModeState: MutableState<ViewMode>,
    internal val firstPage: Int,
    internal val focusManager: FocusManager,
    internal val listState: LazyListState,
    internal val loadingMoreState: MutableState<Boolean>,
    internal val hasMoreState: MutableState<Boolean>,
    internal val expandedState: MutableState<Boolean>,
) {

    @Composable
    internal fun renderContent(paddingValues: PaddingValues) {
        Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            // Branch order matters. The spinner is shown only while loading with no rows, so
            // loading more keeps the list visible and relies on the footer instead. An error is
            // checked before the row count, so it replaces the list even when rows are already
            // loaded. For example, with loading true, 20 rows and no error, control falls through
            // to the list.
            when {
                loadingState.value && resultListState.value.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                errorState.value != null -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.Red,
                        )
                        // The `!!` relies on the surrounding when guard, which has just found
                        // errorState.value to be non-null in this same composition.
                        Text(errorState.value!!, modifier = Modifier.padding(top = 8.dp))
                        // Retry reruns loadTextPage with the current page, list and flag states.
                        Button(
                            onClick = {
                                loadTextPage(scope, pageState, loadingState, errorState, loadingMoreState, classify, userId, listState, manager, startTime, firstPage, pageSize, resultListState, hasMoreState, context, true)
                            },
                            modifier = Modifier.padding(top = 16.dp),
                        ) {
                            Text("重试")
                        }
                    }
                }
                // Reached only when there is no error and loading is not running against an empty
                // list, for example after a load that finished with zero results.
                resultListState.value.isEmpty() -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.Gray,
                        )
                        Text("\u6682\u65e0\u5f55\u97f3\u5185\u5bb9", modifier = Modifier.padding(top = 8.dp))
                    }
                }
                else -> {
                    // Because pointerInput is keyed on Unit, the focus-dismiss handler is
                    // installed once and is not restarted on recomposition.
                    LazyColumn(
                        // Tapping the list clears the current focus
                        modifier = Modifier.fillMaxSize().pointerInput(Unit) { DismissCoroutine(focusManager)(this) },
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        buildAudioItems(this)
                    }
                }
            }
        }

        // Both conditions must hold. The close button and outside dismissal clear only busyState,
        // so detailState keeps its last row until something else overwrites it.
        if (busyState.value && detailState.value != null) {
            AlertDialog(
                onDismissRequest = { dismissTip() },
                confirmButton = {
                    TextButton(onClick = { busyState.value = false }) {
                        Text("关闭")
                    }
                },
                title = { Text("选择家庭成员") },
                text = { MemberListContent(membersState, scope, classify, context, detailState, editingState, busyState).drawContent() },
            )
        }
        // Shows the selected row's toString output. Closing clears editingState only;
        // selectedDetailState is left as it was.
        if (editingState.value && selectedDetailState.value != null) {
            AlertDialog(
                onDismissRequest = { dismissNotice() },
                confirmButton = {
                    TextButton(onClick = { editingState.value = false }) {
                        Text("关闭")
                    }
                },
                title = { Text("编辑") },
                text = { Text(selectedDetailState.value?.toString() ?: "") },
            )
        }
    }

    /**
     * Rows are keyed by item.id so each keeps its identity when the list is replaced or appended.
     * LazyColumn requires keys to be unique, so duplicate ids in resultListState would fail at
     * layout.
     */
    private fun buildAudioItems(lazy: LazyListScope) {
        val list = resultListState.value
        lazy.itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
            // Edit mode turns each line into a field; the edits stay in resultListState until saved.
            if (viewModeState.value == ViewMode.Edit) {
                // The listener is bound to the row's current index, so a typed change is written
                // back to that position of resultListState rather than matched by id.
                OutlinedTextField(
                    value = item.displayText,
                    onValueChange = TextChangeListener(resultListState, index)::onTextChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(item.speakerLabel ?: "") },
                )
            } else {
                // Tapping the speaker picks a family member for the line; tapping the text plays it.
                Column {
                    // The click action receives the row together with detailState and busyState,
                    // which are the same pair that gates the member-picker dialog in
                    // renderContent.
                    Surface(
                        color = Color(0xFFFEAE4F), shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.clickable(onClick = EditClickAction(item, detailState, busyState)::onClick)
                    ) {
                        AudioDetailRowContent(false, item)()
                    }
                    // The action receives the row index together with the player and list states.
                    // These are the same kinds of arguments that playSingleSegmentAt and
                    // playListSegment take below.
                    Box(Modifier.clickable(onClick = ModeSwitchAction(index, viewModeState, player, scope, resultListState, selectedDetailState, busyState, listState))) {
                        AudioDetailTextContent(item)()
                    }
                }
            }
        }
        // Footer shown while more records are being loaded
        if (loadingMoreState.value) {
            // The footer is appended after all keyed rows as a single unkeyed item, and appears
            // only while loadingMoreState is true.
            lazy.item {
                CircularProgressIndicator()
            }
        }
    }

    /**
     * Used as the member-picker dialog's dismiss handler; it matches the close button's effect.
     */
    private fun dismissTip() {
        busyState.value = false
    }

    /**
     * Used as the edit dialog's dismiss handler; it matches the close button's effect.
     */
    private fun dismissNotice() {
        editingState.value = false
    }
}

/** Plays only the line at index. */
internal fun playSingleSegmentAt(
    player: AudioPlayer, scope: CoroutineScope, details: MutableState<List<UIAudioDetail>>, selected: MutableState<UIAudioDetail?>,
    busy: MutableState<Boolean>, listState: LazyListState, index: Int
) {
    // index must lie within details.value, or the lookup throws. selected is updated before
    // playback is started, and only the row's original record is handed to the player.
    selected.value = details.value[index]
    player.playAsrResult(details.value[index].original)
}

/** Plays from the line at index to the end of the list. */
internal fun playListSegment(
    player: AudioPlayer, scope: CoroutineScope, details: MutableState<List<UIAudioDetail>>, selected: MutableState<UIAudioDetail?>,
    busy: MutableState<Boolean>, listState: LazyListState, index: Int
) {
    selected.value = details.value[index]
    // The whole list is mapped to original records and the start index is passed along with it.
    // For example, with 5 rows and index 2, the player receives all 5 records with start 2, and
    // the function comment says playback runs from the third record through the fifth.
    player.playAsrRange(details.value.map { it.original }, index)
}

/**
 * 把一行的说话人改为 role 并保存到服务器，成功后刷新该行
 */
internal fun updateRoleAsync(
    scope: CoroutineScope, classify: ASRClassify, context: Context, editingState: MutableState<Boolean>,
    detail: UIAudioDetail, role: String
) {
    // The editing dialog is closed before the request is launched, so it closes whether or not the
    // update succeeds.
    editingState.value = false
    scope.launch {
        try {
            // The URL is formed as base URL + results path + "/" + row id. The body is a JSON
            // object holding only the speaker field set to role.
            val url = "${ApiConfig.getBaseUrl()}${ApiConfig.PATH_RESULTS}/${detail.id}"
            // Only the status code is used; the returned body is discarded.
            val (_, code) = putRequestSuspend(url, Gson().toJson(mapOf("speaker" to role)), context)
            // Any status other than 200, including other 2xx codes, is treated as a failure and
            // routed to the catch block that shows the error toast.
            if (code != 200) throw Exception("服务器返回错误状态码: $code")
            ToastManager.showSuccess(context, "角色更新成功")
        } catch (e: Exception) {
            // The log entry is labelled with the classify's startTime rather than the row id.
            Log.e("AudioTextView", "角色更新失败: ${classify.startTime}", e)
            ToastManager.showError(context, "角色更新失败")
        }
    }
}
