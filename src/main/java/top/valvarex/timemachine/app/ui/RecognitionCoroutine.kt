package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.FamilyMemberManager

/**
 * Holds every argument startLoadData needs, so the load can be started later from any suspend
 * context by calling run.
 */
internal class RecognitionCoroutine(
    private val scope: CoroutineScope,
    private val selectedTab: SelectedTabState,
    private val detailsState: MutableState<List<UIAudioDetail>>,
    private val selectedState: MutableState<UIAudioDetail?>,
    private val editingState: MutableState<Boolean>,
    private val classify: ASRClassify,
    private val position: Int?,
    private val listState: LazyListState,
    private val manager: FamilyMemberManager,
    private val itemId: Long,
    private val pageIndex: Int,
    private val pageSize: Int,
    private val busyState: MutableState<Boolean>,
    private val refreshState: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * The trailing false is passed as startLoadData's last flag on every run. No instance can
     * change it.
     */
    suspend fun run() = startLoadData(
        scope, selectedTab, detailsState, selectedState, editingState, classify, position,
        listState, manager, itemId, pageIndex, pageSize, busyState, refreshState, context, false,
    )
}
