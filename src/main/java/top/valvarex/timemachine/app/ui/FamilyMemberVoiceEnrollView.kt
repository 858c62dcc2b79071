package top.valvarex.timemachine.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager
import top.valvarex.timemachine.app.util.WelcomeMessageService

/**
 * 家庭成员专属音色名片录制：按住录制一句话，完成后调用 syncLocalMembersToServer。
 * @param selfRole 当前用户自己的角色
 * @param otherMemberRoles 其他成员的 role 集合
 * @param children 子女成员
 * @param onBack 返回
 */
@Composable
fun FamilyMemberVoiceEnrollView(
    selfRole: String,
    otherMemberRoles: Set<String>,
    children: List<ChildInfo>,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = remember { FamilyMemberManager.getInstance(context) }
    val recordManager = remember { AudioRecordManager.getInstance(context) }
    val navigate = LocalScreenNavigator.current
    // Cards and the unrecorded check both follow this flow, so list changes from the manager
    // redraw them.
    val membersState = manager.membersFlow.collectAsState()
    val members by membersState

    val isRecordingState = remember { mutableStateOf(false) }
    val isRecording by isRecordingState
    val recordSecondsState = remember { mutableStateOf(0.0) }
    var recordSeconds by recordSecondsState
    val showRecordingHintState = remember { mutableStateOf(false) }
    val showRecordingHint by showRecordingHintState
    val isInCancelAreaState = remember { mutableStateOf(false) }
    val isInCancelArea by isInCancelAreaState
    val currentRecordingMemberState = remember { mutableStateOf<FamilyMember?>(null) }
    // 本次录制要写入的声纹槽位（voice_print_1..3）
    val currentVoiceKeyState = remember { mutableStateOf<String?>(null) }
    var showUnrecordedDialog by remember { mutableStateOf(false) }
    var unrecordedNames by remember { mutableStateOf("") }
    val hasInitializedState = remember { mutableStateOf(false) }
    var hasInitialized by hasInitializedState
    // Ids whose voice print is being uploaded; once uploaded the member's voicePrint field holds the URL.
    val recordedMemberIdsState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val recordedMemberIds by recordedMemberIdsState
    var isSubmitting by remember { mutableStateOf(false) }

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            ToastManager.showError(context, "请先允许麦克风权限")
        }
    }

    // hasInitialized keeps the permission prompt and the member preparation to a single run for
    // this screen.
    LaunchedEffect(Unit) {
        if (!hasInitialized) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            scope.launch {
                // Members are prepared only when the list is empty, so a list that already exists
                // is reused instead of rebuilt. The value read here is whatever the flow held when
                // the coroutine ran.
                if (members.isEmpty()) {
                    SyncFamilyMembersCoroutine(manager, selfRole, children, otherMemberRoles, membersState, hasInitializedState)()
                }
                hasInitialized = true
            }
        }
    }

    // 录音计时
    LaunchedEffect(isRecording) {
        // The effect is keyed on isRecording, so switching it off cancels this loop. Switching it
        // back on starts a fresh loop with a new startTime.
        if (!isRecording) return@LaunchedEffect
        val startTime = System.currentTimeMillis()
        while (isRecording) {
            // Elapsed seconds come from wall-clock time. For example, 2350 ms gives 2.35, which
            // the overlay shows as "2.4".
            recordSeconds = (System.currentTimeMillis() - startTime) / 1000.0
            delay(100L)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(44.dp)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "专属音色名片",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = "为每个家庭成员录制一句话，让AI认识你哦（可跳过录制后续进行更新）",
                modifier = Modifier
                    .padding(horizontal = 34.dp, vertical = 12.dp)
                    .fillMaxWidth(),
                color = Color.Gray,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )

            // 仅本地成员（id < 0）
            val pendingMembers = remember(members) { members.filter { it.id < 0 } }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                items(pendingMembers.size) { index ->
                    MemberItemContent(
                        pendingMembers, context, recordManager, manager, recordPermissionLauncher, scope, isRecordingState,
                        currentRecordingMemberState, currentVoiceKeyState, showRecordingHintState, isInCancelAreaState,
                        recordSecondsState, recordedMemberIdsState
                    ).renderItem(this, index)
                }
            }

            // 底部按钮区
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(23.dp)
            ) {
                Button(
                    onClick = { onBack() },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    shape = RoundedCornerShape(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color(0xFF363636)
                    ),
                    border = BorderStroke(1.5.dp, Color(0xFFFEAE4F))
                ) {
                    Text(text = "上一步", fontSize = 16.sp)
                }

                Button(
                    onClick = {
                        val unrecorded = pendingMembers.filter { m ->
                            m.voicePrint1.isNullOrEmpty()
                                    && m.voicePrint2.isNullOrEmpty()
                                    && m.voicePrint3.isNullOrEmpty()
                                    && !recordedMemberIds.contains(m.id)
                        }
                        if (unrecorded.isEmpty()) {
                            // The setter drives isSubmitting, which disables this button and shows
                            // the spinner while the sync runs.
                            startRegistration(manager, context) { isSubmitting = it }
                        } else {
                            // Names are joined with "、", and a nickname is added in parentheses
                            // when present, e.g. "妈妈(Lily)、爸爸".
                            unrecordedNames = unrecorded.joinToString("、") {
                                if (!it.nickname.isNullOrEmpty()) "${it.role}(${it.nickname})" else it.role
                            }
                            showUnrecordedDialog = true
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    enabled = !isSubmitting,
                    shape = RoundedCornerShape(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFEAE4F),
                        contentColor = Color.White
                    )
                ) {
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = "提交中...", fontSize = 16.sp)
                    } else {
                        Text(text = "完成注册", fontSize = 16.sp)
                    }
                }
            }
        }

        // 录音中遮罩
        if (showRecordingHint) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(enabled = false) { },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .background(if (isInCancelArea) Color.Red else Color.White, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isInCancelArea) Icons.Default.Close else Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = if (isInCancelArea) Color.White else Color.Blue
                        )
                    }
                    // One decimal place, formatted with the default locale.
                    Text(
                        text = String.format("%.1f", recordSeconds),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = if (isInCancelArea) "松开手指，取消录音" else "手指上滑，取消录音",
                        modifier = Modifier
                            .background(
                                (if (isInCancelArea) Color.Red else Color.White).copy(alpha = 0.2f),
                                RoundedCornerShape(20.dp)
                            )
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (isInCancelArea) Color.Red else Color.White
                    )
                }
            }
        }

        // 未录制成员提醒弹窗
        if (showUnrecordedDialog) {
            // Tapping the dimmed area outside the dialog dismisses it without starting
            // registration.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.67f))
                    .clickable { showUnrecordedDialog = false },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .width(253.dp)
                        .background(Color.White, RoundedCornerShape(5.dp))
                        .border(
                            3.dp,
                            Brush.linearGradient(listOf(Color(0xFFFEAE4F), Color(0xFFFFEA8D))),
                            RoundedCornerShape(5.dp)
                        )
                        .clickable(enabled = false) { }
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = unrecordedNames + "还未录制专属音色名片,为了获得更好的体验，您可以现在返回继续录制，或后续更新。",
                            color = Color(0xFF212121),
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Button(
                                onClick = { showUnrecordedDialog = false },
                                modifier = Modifier
                                    .width(74.dp)
                                    .height(30.dp),
                                shape = RoundedCornerShape(35.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = Color(0xFF363636)
                                ),
                                border = BorderStroke(1.dp, Color(0xFFFEAE4F)),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text(text = "返回录制", fontSize = 14.sp)
                            }
                            Spacer(modifier = Modifier.width(28.dp))
                            Button(
                                onClick = {
                                    showUnrecordedDialog = false
                                    startRegistration(manager, context) { isSubmitting = it }
                                },
                                modifier = Modifier
                                    .width(74.dp)
                                    .height(30.dp),
                                shape = RoundedCornerShape(35.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFFEAE4F),
                                    contentColor = Color.White
                                ),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text(text = "继续", fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 成员卡片 + 录音交互 */
@Composable
fun MemberCard(
    member: FamilyMember,
    isRecording: Boolean,
    onRecordStart: () -> Unit,
    onRecordStop: (Boolean) -> Unit,
    onDragOffsetChange: (Float) -> Unit
) {
    // Roles map to an avatar background colour. Any role not listed gets grey.
    val avatarBackground = when (member.role) {
        "儿子" -> Color(0xFFC9E7FF)
        "外公" -> Color(0xFFC9E7FF)
        "外婆" -> Color(0xFFF7D2D7)
        "女儿" -> Color(0xFFF7D2D7)
        "奶奶" -> Color(0xFFF7D2D7)
        "妈妈" -> Color(0xFFF7D2D7)
        "姥姥" -> Color(0xFFF7D2D7)
        "姥爷" -> Color(0xFFC9E7FF)
        "爷爷" -> Color(0xFFC9E7FF)
        "爸爸" -> Color(0xFFC9E7FF)
        else -> Color(0xFFC8C8C8)
    }
    // Roles map to an avatar icon. Several roles share the same drawable, and unlisted roles use
    // the default avatar.
    val iconRes = when (member.role) {
        "儿子" -> R.drawable.ic_avatar_son
        "外公" -> R.drawable.ic_avatar_grandpa
        "外婆" -> R.drawable.ic_avatar_grandma
        "女儿" -> R.drawable.ic_avatar_daughter
        "奶奶" -> R.drawable.ic_avatar_grandma
        "妈妈" -> R.drawable.ic_avatar_mom
        "姥姥" -> R.drawable.ic_avatar_grandma
        "姥爷" -> R.drawable.ic_avatar_grandpa
        "爷爷" -> R.drawable.ic_avatar_grandpa
        "爸爸" -> R.drawable.ic_avatar_dad
        else -> R.drawable.ic_avatar_default
    }
    // The label is the role, with the nickname in parentheses when it is not null or empty.
    val nicknameText = if (!member.nickname.isNullOrEmpty()) "${member.role}(${member.nickname})" else member.role
    // 任意一个 voicePrint 非空即视为已录制
    val hasVoice = !member.voicePrint1.isNullOrEmpty()
            || !member.voicePrint2.isNullOrEmpty()
            || !member.voicePrint3.isNullOrEmpty()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(157.dp)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(16.dp),
                spotColor = Color(0xFFCC7512)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE6C8))
    ) {
        Column(modifier = Modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp)
                    .background(Color(0xFFFFC078))
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(avatarBackground, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        contentScale = ContentScale.Crop
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                Text(text = nicknameText, color = Color.Black, fontSize = 16.sp)

                Spacer(modifier = Modifier.weight(1f))

                // The recorded badge depends only on the stored voicePrint fields, not on saves
                // made on this screen.
                if (hasVoice) {
                    Image(
                        painter = painterResource(R.drawable.ic_recorded),
                        contentDescription = "Recorded",
                        modifier = Modifier.size(25.dp)
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = "养育孩子是一个辛苦又快乐的过程。\n有了孩子，我们的人生便有了坐标原点",
                    color = Color(0xFF646464),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                Box(
                    modifier = Modifier
                        .padding(bottom = 16.dp)
                        .width(174.dp)
                        .height(30.dp)
                        .background(Color.White, RoundedCornerShape(41.dp))
                        .border(1.dp, Color(0xFFFFF5CD), RoundedCornerShape(41.dp))
                        .pointerInput(Unit) {
                            // 按下开始录音，松开结束
                            detectTapGestures(
                                onPress = {
                                    onRecordStart()
                                    if (tryAwaitRelease()) {
                                        onRecordStop(false)
                                    } else {
                                        // The press is cancelled when a drag takes it over or the
                                        // finger leaves the button. Either way this stops once the
                                        // finger is lifted; after a drag, its end has already
                                        // stopped (or cancelled) the take, and this does nothing.
                                        awaitPointerEventScope {
                                            while (currentEvent.changes.any { it.pressed }) awaitPointerEvent()
                                        }
                                        onRecordStop(false)
                                    }
                                }
                            )
                        }
                        .pointerInput(Unit) {
                            // 上滑距离用于判断是否取消录音：上滑超过 100 像素后松开即取消
                            SwipeUpCancelDetector(onRecordStop, onDragOffsetChange)(this)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "长按朗读任意一句话",
                        color = Color(0xFF212121),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * Marks submitting, syncs local members to the server, then reports the result with a toast.
 */
private fun startRegistration(
    manager: FamilyMemberManager,
    context: Context,
    onSubmittingChange: (Boolean) -> Unit
) {
    onSubmittingChange(true)
    // This scope is not tied to the composition, so the sync runs to completion even if the screen
    // is left. The Main dispatcher keeps the callback and the toasts on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        val result = manager.syncLocalMembersToServer()
        // Submitting is cleared before the outcome is shown, whether the sync succeeded or failed.
        onSubmittingChange(false)
        // result.first means full success. Only in that case is the welcome message requested and
        // registration marked completed.
        if (result.first) {
            ToastManager.showSuccess(context, "注册完成")
            // 欢迎语在后台请求并缓存（AI 助手打开时直接显示）；请求失败不影响注册完成
            launch { runCatching { WelcomeMessageService.getWelcomeMessage(context) } }
            TokenManager.getInstance(context).setRegistrationCompleted(true)
        } else {
            // result.second is the number of members that failed to sync. A positive count gives
            // the partial-failure message; zero gives the generic retry message.
            val message = if (result.second > 0) {
                "部分成员同步失败（" + result.second + "个），请稍后在家庭管理中补充"
            } else {
                "同步失败，请稍后重试"
            }
            ToastManager.showError(context, message)
        }
    }
}
