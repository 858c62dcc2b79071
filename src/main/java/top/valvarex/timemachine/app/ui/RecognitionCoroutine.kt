package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.FamilyMemberManager

/**
 * Holds every argument loadTextPage needs, so the load can be started later from any suspend
 * context by calling run.
 */
internal class RecognitionCoroutine(
    private val scope: CoroutineScope,
    private val page: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val editingState: MutableState<Boolean>,
    private val classify: ASRClassify,
    private val position: Int?,
    private val listState: LazyListState,
    private val manager: FamilyMemberManager,
    private val itemId: Long,
    private val pageIndex: Int,
    private val pageSize: Int,
    private val results: MutableState<List<UIAudioDetail>>,
    private val refreshState: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * The trailing false is passed as loadTextPage's reset flag on every run, so each run loads the next page. No instance can
     * change it.
     */
    suspend fun run() = loadTextPage(
        scope, page, loading, error, editingState, classify, position,
        listState, manager, itemId, pageIndex, pageSize, results, refreshState, context, false,
    )
}
