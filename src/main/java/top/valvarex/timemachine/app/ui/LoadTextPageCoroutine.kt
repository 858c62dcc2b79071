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
internal class LoadTextPageCoroutine(
    private val scope: CoroutineScope,
    private val page: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val classify: ASRClassify,
    private val userId: Int?,
    private val listState: LazyListState,
    private val manager: FamilyMemberManager,
    private val startTime: Long,
    private val firstPage: Int,
    private val pageSize: Int,
    private val results: MutableState<List<UIAudioDetail>>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * The trailing false is passed as loadTextPage's reset flag on every run, so each run loads the next page. No instance can
     * change it.
     */
    suspend fun run() = loadTextPage(
        scope, page, loading, error, loadingMore, classify, userId,
        listState, manager, startTime, firstPage, pageSize, results, hasMore, context, false,
    )
}
