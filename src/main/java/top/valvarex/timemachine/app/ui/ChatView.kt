/*
 * Builds the assistant chat screen on top of a ChatViewModel, which holds messages, streaming
 * state, input, hints, history visibility and the loaded session. On entry the screen starts the
 * chat and fetches a welcome text. Several effects then scroll the list as messages arrive, grow
 * while streaming, finish, and when a session loads. A record picked inside a reply is passed up
 * through classifyState and turned into navigation to the recording detail. ChatHistoryList is
 * drawn as an overlay over the chat and reports picks, new chats and closing through callbacks,
 * while it reads and deletes sessions through ChatHistoryManager itself.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.chat.ChatViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ChatHistoryManager
import top.valvarex.timemachine.app.util.SessionRecord
import top.valvarex.timemachine.app.util.WelcomeMessageService

/**
 * AI 助手页（主页第 2 个标签）：欢迎语与推荐问题、流式回答、停止与重试、对话历史。
 * 回答引用的记录点开后进入录音详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatView(onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so messages and
    // session survive recomposition and configuration changes.
    val viewModel: ChatViewModel = viewModel()
    val messagesState = viewModel.messages.collectAsState()
    val streamingState = viewModel.streaming.collectAsState()
    // Reading value here makes the screen recompose when the list or the streaming flag changes;
    // the State objects themselves are also passed down, so children can read newer values.
    val messages = messagesState.value
    val streaming = streamingState.value
    val inputText by viewModel.inputText.collectAsState()
    val hintIndex by viewModel.hintIndex.collectAsState()
    val showHistory by viewModel.showHistory.collectAsState()
    val editingContent by viewModel.editingContent.collectAsState()
    val sessionLoaded by viewModel.sessionLoaded.collectAsState()
    // Holds a record picked from a reply until the effect below navigates to it.
    val classifyState = remember { mutableStateOf<ASRClassify?>(null) }
    val listState = rememberLazyListState()
    val navigator = LocalScreenNavigator.current
    // Null means the welcome text has not loaded yet, and a failed fetch becomes an empty string;
    // both hide the welcome items.
    var welcomeText by remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition; the chat is started before the welcome text is
    // requested.
    LaunchedEffect(Unit) {
        viewModel.initChat(context, null, null, false)
        welcomeText = try {
            WelcomeMessageService.getWelcomeMessage(context).welcomeText ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    DisposableEffect(viewModel) { ListEffectDisposable(viewModel, context, streamingState) }

    // 列表里消息之前没有别的条目，最后一条消息的下标是 size - 1
    LaunchedEffect(messages.size) { ScrollToEnd200Coroutine(-1, listState, messagesState)() }
    // Keyed on the length of the last message, so each chunk added during streaming relaunches
    // this scroll.
    LaunchedEffect(messages.lastOrNull()?.content?.length) { ScrollToEnd50Coroutine(-1, listState, messagesState)() }
    // Scrolls again once streaming stops, so the finished reply is shown to its end.
    LaunchedEffect(streaming) { if (!streaming) ScrollToEndStepsCoroutine(-1, listState, messagesState)() }
    // Every change of the first visible index or its offset is passed to ScrollOffsetLogger as a
    // pair.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect(ScrollOffsetLogger)
    }
    // Starts AutoScrollCoroutine each time sessionLoaded turns true, with the view model and the
    // current messages.
    LaunchedEffect(sessionLoaded) { if (sessionLoaded) AutoScrollCoroutine(-1, listState, viewModel, messagesState).run() }

    // 选中的记录进入录音详情
    val selected = classifyState.value
    // Keyed on the picked record. Setting it back to null after navigating lets the same record
    // trigger navigation again the next time it is picked.
    LaunchedEffect(selected) {
        if (selected != null) {
            navigator { back -> showAudioDetail(selected, back) }
            classifyState.value = null
        }
    }

    // 标签栏浮在页面底部：输入框和历史页的按钮留在它上面
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 57.dp)) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = ChatViewComposables.aiTitlePainter(),
                    navigationIcon = { NavigationIconButtonContent(onBack).render() },
                    actions = { with(TopAppBarNavContent(viewModel)) { render() } }
                )
            },
            bottomBar = {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // hintIndex must stay within viewModel.hints, because it is used directly as
                    // an index for the placeholder.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { viewModel.setInputText(it) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(viewModel.hints[hintIndex]) },
                        maxLines = 4,
                        shape = RoundedCornerShape(20.dp)
                    )
                    // The click always goes to sendMessage with the current input; only the icon
                    // inside depends on streaming.
                    IconButton(onClick = { viewModel.sendMessage(context, inputText) }, modifier = Modifier.size(64.dp)) {
                        SendStopButtonContent(streaming).render()
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are built by index from the messages snapshot, and classifyState is passed
                // down to each row.
                items(messages.size) { index ->
                    ChatMessageItemContent(messages, streamingState, viewModel, context, classifyState)(this, index)
                }
                // The welcome text and the item after it appear only when the conversation is
                // empty and the welcome text is non-empty.
                if (messages.isEmpty() && !welcomeText.isNullOrEmpty()) {
                    item {
                        Text(
                            text = welcomeText!!,
                            modifier = Modifier.background(Color(0xFFF2F2F7), RoundedCornerShape(16.dp)).padding(14.dp),
                            fontSize = 16.sp
                        )
                    }
                    item { with(ChatItemContent(streamingState, viewModel, context)) { render() } }
                }
                // This trailing item is always added, after the messages and any welcome items.
                item(content = ChatViewComposables.dividerItemPainter())
            }
        }
        // While editingContent is non-null, a centered 已复制 label is drawn. It comes after the
        // Scaffold in the Box, so it sits on top of the chat.
        editingContent?.let {
            Text(
                "已复制",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(12.dp)
            )
        }
        // The history overlay is drawn last in the Box and covers the chat. Picking a session or
        // starting a new chat closes it after the view model call.
        if (showHistory) {
            ChatHistoryList(
                currentSessionId = viewModel.sessionId.collectAsState().value,
                onSelect = {
                    viewModel.loadSession(context, it)
                    viewModel.hideHistory()
                },
                onNewChat = {
                    viewModel.startNewChat(context)
                    viewModel.hideHistory()
                },
                onClose = { viewModel.hideHistory() }
            )
        }
    }
}

/**
 * 对话历史：点开一个会话继续，删除前确认，可新建对话。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistoryList(
    currentSessionId: String?,
    onSelect: (String) -> Unit,
    onNewChat: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The session list is read once, when this first composes, and read again only after a delete;
    // sessions saved elsewhere in the meantime appear only when the list is reopened.
    var sessions by remember { mutableStateOf(ChatHistoryManager.loadAllSessions(context)) }
    // A non-null value opens the delete confirmation for that session.
    var pendingDelete by remember { mutableStateOf<SessionRecord?>(null) }
    // Remembered so one formatter is reused for all rows; the pattern gives month, day and 24-hour
    // time in the default locale.
    val dateFormat = remember { SimpleDateFormat("M月d日 HH:mm", Locale.getDefault()) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ChatHistoryListSingletons.historyTitleLambda,
                navigationIcon = { IconButton(onClick = onClose, content = ChatHistoryListSingletons.closeIconLambda) }
            )
        },
        bottomBar = {
            Button(
                onClick = onNewChat,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                content = ChatHistoryListSingletons.newChatButtonLambda
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            items(sessions.size) { index ->
                val session = sessions[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (session.sessionId == currentSessionId) Color(0xFFFFF3E0) else Color.Transparent)
                        .clickable { onSelect(session.sessionId) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Titles are cut to one line.
                        Text(session.title, fontSize = 16.sp, maxLines = 1)
                        Spacer(Modifier.height(2.dp))
                        Text(dateFormat.format(session.updatedAt), fontSize = 12.sp, color = Color.Gray)
                    }
                    // The delete icon only marks the session; nothing is removed until the dialog
                    // is confirmed.
                    IconButton(onClick = { pendingDelete = session }, content = ChatHistoryListSingletons.deleteIconLambda)
                }
            }
        }
    }

    // Confirming deletes the session through ChatHistoryManager, reloads the list and closes the
    // dialog; dismissing or cancelling only closes it.
    pendingDelete?.let { session ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = ChatHistoryListSingletons.deleteDialogTitleLambda,
            text = ChatHistoryListSingletons.deleteDialogMessageLambda,
            confirmButton = {
                TextButton(
                    onClick = {
                        ChatHistoryManager.deleteSession(context, session.sessionId)
                        sessions = ChatHistoryManager.loadAllSessions(context)
                        pendingDelete = null
                    },
                    content = ChatHistoryListSingletons.deleteButtonLambda
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, content = ChatHistoryListSingletons.cancelButtonLambda)
            }
        )
    }
}
