/*
 * Shows the transcript lines of one recording page by page, and lets them be edited and saved
 * back. The composable keeps all screen state in remembered holders and hands them to
 * AudioTextViewContent for drawing. loadTextPage fills results: first with reset on entry, and
 * later as the list is scrolled to its last line. saveEditedTextsAsync sends only the lines whose
 * text changed, writes the list back once every request is done, and leaves edit mode only when
 * none failed. Both functions launch on the passed scope and write state from there, so they
 * return before the network work ends.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager

/** 每页转写条数 */
private const val TEXT_PAGE_SIZE = 20

/** 第一页的页码 */
private const val FIRST_TEXT_PAGE = 1

/**
 * 一段录音（classify 的 userId 与 startTime）的转写文本：分页加载，可切换到编辑模式修改后保存
 */
@Composable
fun AudioTextView(classify: ASRClassify, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both helpers come from getInstance and are remembered, so recomposition reuses the same
    // objects instead of fetching them again.
    val manager = remember { FamilyMemberManager.getInstance(context) }
    val player = remember { AudioPlayer.getInstance(context) }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val members = manager.membersFlow.collectAsState()
    val viewMode = remember { mutableStateOf(ViewMode.Normal) }
    val loading = remember { mutableStateOf(true) }
    val detail = remember { mutableStateOf<UIAudioDetail?>(null) }
    // Holds the last page that loaded successfully; loadTextPage advances it only after a page
    // arrives, so a failed page is requested again next time.
    val page = remember { mutableIntStateOf(FIRST_TEXT_PAGE) }
    val scrolling = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val focused = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<UIAudioDetail>>(emptyList()) }
    val selected = remember { mutableStateOf<UIAudioDetail?>(null) }
    val editing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts true so the first scroll check can fire; loadTextPage then sets it from the size of
    // each page it receives.
    val hasMore = remember { mutableStateOf(true) }
    val expanded = remember { mutableStateOf(false) }

    // Arguments are positional, so their order must match AudioTextViewContent's parameter list;
    // it is rebuilt on each recomposition around the same remembered state holders.
    val content = AudioTextViewContent(
        loading, detail, members, page, manager, scope, classify.userId, classify.startTime, classify, context,
        TEXT_PAGE_SIZE, scrolling, error, focused, busy, results, selected, editing, player, viewMode,
        FIRST_TEXT_PAGE, focusManager, listState, loadingMore, hasMore, expanded
    )

    // Keyed on userId and startTime, so showing another recording reloads from the first page and
    // scrolls back to the top.
    LaunchedEffect(classify.userId, classify.startTime) {
        loadTextPage(
            scope, page, loading, error, loadingMore, classify, classify.userId, listState, manager,
            classify.startTime, FIRST_TEXT_PAGE, TEXT_PAGE_SIZE, results, hasMore, context, true
        )
    }
    // The next page is loaded once the last line is on screen.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index of the last visible item changes, so scrolling
        // within one item does not repeat the check.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            val count = results.value.size
            // With 20 lines loaded, the check passes once index 19 is visible. It is skipped while
            // either load runs or after a short last page, and an empty list never triggers it.
            if (last != null && count > 0 && last >= count - 1 && hasMore.value && !loading.value && !loadingMore.value) {
                LoadTextPageCoroutine(
                    scope, page, loading, error, loadingMore, classify, classify.userId, listState, manager,
                    classify.startTime, FIRST_TEXT_PAGE, TEXT_PAGE_SIZE, results, hasMore, context
                ).run()
            }
        }
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "录音文本",
                navigationIcon = { EditToggleContent(onBack, viewMode)() },
                actions = { TopBarContent(player, scope, classify, context, viewMode, results)(this) }
            )
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        content.renderContent(paddingValues)
    }
}

/**
 * 加载一页转写：reset 为 true 时从第一页重新加载并回到顶部，否则接着加载下一页。
 * userId 为空时用当前家庭。
 */
internal fun loadTextPage(
    scope: CoroutineScope,
    page: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    classify: ASRClassify,
    userId: Int?,
    listState: LazyListState,
    manager: FamilyMemberManager,
    startTime: Long,
    firstPage: Int,
    pageSize: Int,
    results: MutableState<List<UIAudioDetail>>,
    hasMore: MutableState<Boolean>,
    context: Context,
    reset: Boolean
) {
    if (reset) {
        loading.value = true
        error.value = null
    } else {
        loadingMore.value = true
    }
    scope.launch {
        try {
            // A reset asks for page 1; otherwise, after pages 1 and 2 have loaded, the request
            // asks for page 3.
            val pageNo = if (reset) firstPage else page.intValue + 1
            val owner = userId ?: manager.getCurrentFamilyId()
            var url = "${ApiConfig.getBaseUrl()}${ApiConfig.PATH_RESULTS}?user_id=$owner&page=$pageNo&page_size=$pageSize&start_time=$startTime"
            // Like the chat's transcript: a record that is part of a recording asks for its range only.
            if (classify.et != 0) url += "&from=${classify.st}&to=${classify.et}"
            val (bytes, code) = ApiConfig.fetchBytes(url, "GET", context = context)
            // Any status other than 200 becomes an exception, so it takes the same error path as a
            // network or parse failure.
            if (code != 200) throw Exception("服务器返回错误状态码: $code")
            // The body is read as UTF-8 JSON and only its items array is used. Each entry becomes
            // a detail keyed by its id, with getDisplayText as the editable text.
            val items = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject.getAsJsonArray("items")
            val parsed: List<ASRResult> = Gson().fromJson(items, object : TypeToken<List<ASRResult>>() {}.type)
            val details = parsed.map { UIAudioDetail(it.id, it, it.getDisplayText()) }
            // A reset replaces the list; a later page is appended after the lines already shown.
            results.value = if (reset) details else results.value + details
            page.intValue = pageNo
            // A full page (20 of 20) keeps hasMore true; 19 or fewer stops further automatic
            // loads.
            hasMore.value = details.size >= pageSize
            // The scroll to the top runs after the new list is set, and only on reset, so
            // appending a page does not move the view.
            if (reset) listState.scrollToItem(0)
        } catch (e: Exception) {
            Log.e("AudioTextView", "加载录音文本失败", e)
            // A failed first load is shown as an error state. A failed later page only raises a
            // toast and keeps the lines already loaded.
            if (reset) error.value = e.message ?: "加载失败" else ToastManager.showError(context, "加载更多失败: ${e.message}")
        } finally {
            // Both flags are cleared on every path, which lets the scroll watcher try again.
            loading.value = false
            loadingMore.value = false
        }
    }
}

/**
 * 保存编辑模式中改过的行（只发送文字有变化的行），全部成功后回到普通模式
 */
internal fun saveEditedTextsAsync(
    scope: CoroutineScope,
    classify: ASRClassify,
    context: Context,
    state: MutableState<List<UIAudioDetail>>,
    viewMode: MutableState<ViewMode>
) {
    // Requests run one after another inside this coroutine, in list order.
    scope.launch {
        var failed = 0
        val saved = state.value.map { item ->
            if (item.displayText == item.original.getDisplayText()) return@map item
            // The edited text is merged into the full text with buildFullText, and that full text
            // is what gets sent.
            val fullText = item.original.buildFullText(item.displayText)
            try {
                val url = "${ApiConfig.getBaseUrl()}${ApiConfig.PATH_RESULTS}/${item.id}"
                val (_, code) = putRequestSuspend(url, Gson().toJson(mapOf("text" to fullText)), context)
                if (code == 200) {
                    // On success the original is updated as well, so this line now compares equal
                    // and is not sent again on the next save.
                    item.copy(original = item.original.copy(text = fullText))
                } else {
                    // A failed line keeps its edited text, so the user can save again without
                    // retyping it.
                    failed++
                    item
                }
            } catch (e: Exception) {
                Log.e("AudioTextView", "保存录音文本失败: ${classify.startTime}", e)
                failed++
                item
            }
        }
        // The list is written once, after every request has finished.
        state.value = saved
        // Edit mode is left only when nothing failed; otherwise the failure count is shown and
        // editing continues.
        if (failed == 0) {
            ToastManager.showSuccess(context, "文本已保存")
            viewMode.value = ViewMode.Normal
        } else {
            ToastManager.showError(context, "有 $failed 条文本保存失败")
        }
    }
}
