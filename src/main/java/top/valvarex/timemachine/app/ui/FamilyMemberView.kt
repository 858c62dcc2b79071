/*
 * Shows the current family's members as a scrollable list of cards, with a loading state and an
 * empty-state message, and lets the user add, edit or delete members and replace a member's
 * avatar. The member list and the loading flag come from one shared FamilyMemberManager as Compose
 * state, so the screen redraws whenever the manager emits new values. Adding and editing both open
 * FamilyMemberEditView through the screen navigator. Deleting first stores the member in local
 * state, which opens a confirmation dialog; confirming calls the manager in a coroutine. Each card
 * keeps its own upload flag and photo picker, and a picked image goes through uploadAvatar to the
 * image uploader and then to the manager.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.compose.DrawableIds
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ImageUploader
import top.valvarex.timemachine.app.util.ToastManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 家庭成员管理界面
 */
@Composable
fun FamilyMemberView(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps the first manager reference for as long as this screen stays in composition,
    // so getInstance is not called again on every recomposition.
    val manager = remember { FamilyMemberManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    val openScreen = LocalScreenNavigator.current
    
    // Both flows are collected as state, and reading their .value inside the when below makes this
    // screen recompose whenever the manager emits.
    val membersState = manager.membersFlow.collectAsState()
    val loadingState = manager.loadingFlow.collectAsState()
    // 待确认删除的成员
    val pendingDeleteMember = remember { mutableStateOf<FamilyMember?>(null) }
    
    // With the Unit key, this runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        manager.refreshPushTag()
    }
    
    // Nullable: when no back handler is provided here, the back button falls through to the onBack
    // parameter.
    val backAction = backGestureLocal.current
    
    Box(modifier = modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                AppTopBar(
                    title = "家庭管理",
                    navigationIcon = {
                        IconButton(onClick = {
                            // 优先使用外部提供的返回处理
                            if (backAction != null) backAction() else onBack()
                        }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            openScreen { onScreenBack -> FamilyMemberEditView(null, onScreenBack, { onScreenBack() }) }
                        }, content = FamilyMemberViewComposables.addMemberLambda)
                    }
                )
            },
            contentWindowInsets = WindowInsets(0.dp)
        ) { paddingValues ->
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // This is drawn first, so it sits behind whichever branch of the when is shown.
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF2F2F7)))
                // Branch order matters: loading is checked before emptiness. While loading, the
                // spinner shows even if members are already present, and the empty message only
                // shows once loading is false.
                when {
                    loadingState.value -> {
                        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                Text(text = "加载中...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                            }
                        }
                    }
                    membersState.value.isEmpty() -> {
                        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(painter = painterResource(id = DrawableIds.emptyFamily), contentDescription = null, modifier = Modifier.size(50.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(
                                    text = "还没有添加宝宝和家庭成员哦\n请点击右上角 + 号\n添加宝宝和所有家庭成员信息\n并录入声音名片以体验更好的AI服务和分析",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 28.sp
                                )
                            }
                        }
                    }
                    else -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // This is a plain loop in a scrolling Column, not a lazy list, so
                            // every card is composed at once.
                            for (member in membersState.value) {
                                FamilyMemberRow(
                                    member = member,
                                    onDelete = { pendingDeleteMember.value = it },
                                    onEdit = { memberToEdit ->
                                        openScreen { onScreenBack -> FamilyMemberEditView(memberToEdit, onScreenBack, { onScreenBack() }) }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Copying the state into a local val lets the smart cast work, and lets the confirm lambda
    // keep this member even after the state is later cleared.
    val deletingMember = pendingDeleteMember.value
    if (deletingMember != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteMember.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Steps run in order inside one coroutine: the delete is awaited, then the
                        // dialog closes, then refreshPushTag repeats the call made on screen
                        // entry. The dialog stays open while the delete runs.
                        manager.deleteMember(deletingMember)
                        pendingDeleteMember.value = null
                        manager.refreshPushTag()
                    }
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteMember.value = null }) { Text("取消") }
            },
            title = { Text("删除成员") },
            text = { Text("确定要删除该成员吗？") }
        )
    }
}

/**
 * 家庭成员卡片
 */
@Composable
private fun FamilyMemberRow(
    member: FamilyMember,
    onDelete: (FamilyMember) -> Unit,
    onEdit: (FamilyMember) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val manager = remember { FamilyMemberManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    // The upload flag belongs to this card only, so an upload on one card does not block the
    // others.
    val isUploading = remember { mutableStateOf(false) }
    
    // The picker returns null when the user cancels, and uploadAvatar returns at once in that case
    // without touching the flag.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uploadAvatar(scope, isUploading, context, manager, member, uri)
    }
    
    // The role-based drawable is both the fallback when there is no avatar URL and the placeholder
    // and error image for the remote one.
    val avatarRes = roleToAvatarRes(member.role)
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFFE6C8), RoundedCornerShape(16.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(16.dp), spotColor = Color.Black.copy(alpha = 0.02f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFC078), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(49.dp)
                    .clickable(enabled = !isUploading.value) {
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
            ) {
                Box(modifier = Modifier.fillMaxSize().clip(CircleShape)) {
                    // Both null and "" fall through to the default drawable.
                    if (!member.avatar.isNullOrEmpty()) {
                        AsyncImage(
                            model = member.avatar,
                            contentDescription = "成员头像",
                            modifier = Modifier.fillMaxSize(),
                            placeholder = painterResource(id = avatarRes),
                            error = painterResource(id = avatarRes),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Image(painter = painterResource(id = avatarRes), contentDescription = "默认头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
                // This is declared after the image, so the circular outline draws on top of it.
                Box(modifier = Modifier.fillMaxSize().border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
                // The two overlays are mutually exclusive: a faint tint when idle, and a darker
                // layer with a spinner while uploading.
                if (!isUploading.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().clip(CircleShape).background(Color.Black.copy(alpha = 0.05f)),
                        contentAlignment = Alignment.BottomEnd
                    ) {}
                }
                if (isUploading.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    }
                }
            }
            
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // If the nickname is null or empty, the role is shown instead. For example,
                    // nickname "" and role "妈妈" displays "妈妈".
                    Text(text = member.nickname?.takeIf { it.isNotEmpty() } ?: member.role, color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        IconButton(onClick = { onEdit(member) }, modifier = Modifier.size(40.dp), content = FamilyMemberViewComposables.editLabelLambda)
                        IconButton(onClick = { onDelete(member) }, modifier = Modifier.size(40.dp), content = FamilyMemberViewComposables.deleteLabelLambda)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The tag is skipped only for a null or empty birthday. For any non-empty
                    // input, formatBirthday returns either the formatted date or the raw string,
                    // so the tag always appears.
                    member.birthday?.takeIf { it.isNotEmpty() }?.let { birthday ->
                        formatBirthday(birthday)?.let { formattedBirthday ->
                            MemberCapsuleTag(text = formattedBirthday)
                        }
                    }
                    
                    // This tag is always shown, either the present text or the absent text.
                    MemberCapsuleTag(text = if (hasVoicePrint(member)) "有声音名片" else "无声音名片")
                }
            }
        }
        
        // The start padding of 61dp equals the row's 12dp padding plus the 49dp avatar, so the
        // introduction begins at the avatar's right edge.
        Text(
            text = member.introduction?.takeIf { it.isNotEmpty() } ?: "这家伙很懒，什么都没留下",
            modifier = Modifier.fillMaxWidth().padding(start = 61.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
            color = Color.Black,
            fontSize = 15.sp
        )
    }
}

/**
 * 成员信息胶囊标签
 */
@Composable
private fun MemberCapsuleTag(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier.background(MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 12.sp
    )
}

/**
 * 格式化生日信息（将 "1998.1.1" 格式转换为 "1998年1月1日"）
 */
private fun formatBirthday(birthdayStr: String): String? {
    // Callers already filter out empty strings, so this null return is only reached if the
    // function is called directly.
    if (birthdayStr.isEmpty()) return null
    
    // 尝试多种日期格式
    val patterns = listOf(
        "yyyy-MM-dd",
        "yyyy/M/d",
        "yyyy.M.d",
        "yyyyMMdd"
    )
    
    // One formatter is reused, and applyPattern switches it to each candidate pattern in turn. The
    // output formatter is separate so switching patterns never touches it.
    val dateFormat = SimpleDateFormat("", Locale("zh", "CN"))
    
    // Patterns are tried in list order and the first successful parse wins. For example,
    // "1998.1.1" fails "yyyy-MM-dd" and "yyyy/M/d" and then matches "yyyy.M.d". If no pattern
    // matches, the raw input is returned unchanged.
    for (pattern in patterns) {
        // parse signals failure by throwing a ParseException rather than returning null, so the
        // catch is what moves the loop on to the next pattern.
        try {
            dateFormat.applyPattern(pattern)
            val date = dateFormat.parse(birthdayStr)
            if (date != null) {
                // M and d are not zero-padded, so "2020-03-05" becomes "2020年3月5日".
                val outputFormat = SimpleDateFormat("yyyy年M月d日", Locale("zh", "CN"))
                return outputFormat.format(date)
            }
        } catch (e: Exception) {
            // 继续尝试下一个格式
        }
    }
    
    // 所有格式都失败时原样返回
    return birthdayStr
}

/**
 * 是否已录入声音名片
 */
private fun hasVoicePrint(member: FamilyMember): Boolean {
    // Any one of the three voice print fields being non-empty is enough. All three null or ""
    // yields false.
    return !(member.voicePrint1.isNullOrEmpty()) 
            || !(member.voicePrint2.isNullOrEmpty()) 
            || !(member.voicePrint3.isNullOrEmpty())
}

/**
 * 根据角色获取默认头像
 */
private fun roleToAvatarRes(role: String): Int {
    // Trimming lets " 妈妈 " match. Otherwise matching is exact, so "妈妈1" falls to the default
    // avatar.
    val trimmedRole = role.trim()
    // The first list containing the role decides the result. The lists share no entries, so the
    // order does not change any outcome.
    return when {
        listOf("儿子", "孩子", "男孩", "男童").contains(trimmedRole) -> DrawableIds.avatarBoy
        listOf("女儿", "女孩", "女童").contains(trimmedRole) -> DrawableIds.avatarGirl
        listOf("爸爸", "父亲", "老爸", "爸比").contains(trimmedRole) -> DrawableIds.avatarFather
        listOf("妈妈", "母亲", "老妈", "妈咪").contains(trimmedRole) -> DrawableIds.avatarMother
        listOf("爷爷", "外公", "姥爷").contains(trimmedRole) -> DrawableIds.avatarGrandfather
        listOf("奶奶", "外婆", "姥姥").contains(trimmedRole) -> DrawableIds.avatarGrandmother
        else -> DrawableIds.avatarDefault
    }
}

/**
 * 上传并更新成员头像
 */
private fun uploadAvatar(
    scope: CoroutineScope,
    isUploading: MutableState<Boolean>,
    context: Context,
    manager: FamilyMemberManager,
    member: FamilyMember,
    uri: Uri?
) {
    // A cancelled pick arrives here as null. Returning before setting the flag leaves the card in
    // its idle state.
    if (uri == null) return
    // The flag is set before launching, so the overlay and the disabled click take effect at once,
    // before any I/O starts.
    isUploading.value = true
    scope.launch {
        try {
            // The picked content is read through the ContentResolver, and use closes both streams
            // after copyTo finishes.
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            // The local copy goes into the cache directory with a timestamped name, so repeated
            // picks do not reuse one file. It is deleted once the upload returns.
            val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
            val outputStream = FileOutputStream(file)
            inputStream?.use { input ->
                outputStream.use { output ->
                    input.copyTo(output)
                }
            }
            // The remote name is built separately from the local file name: the family id from the
            // manager plus a fresh timestamp.
            val remotePath = "avatar/${manager.getCurrentFamilyId()}/${System.currentTimeMillis()}.jpg"
            // upload returns a Result, which is checked below instead of relying on an exception.
            val uploadResult = ImageUploader.upload(context, file, remotePath)
            file.delete()
            if (uploadResult.isSuccess) {
                // On success, the Result's value is the avatar URL that gets stored on the member.
                val avatarUrl = uploadResult.getOrNull()
                // Every field except avatar is passed back from the current member, so the server
                // update changes only the avatar.
                val updateResult = manager.updateFamilyMemberToServer(
                    member = member,
                    role = member.role,
                    nickname = member.nickname,
                    birthday = member.birthday,
                    introduction = member.introduction,
                    attention = member.attention,
                    avatar = avatarUrl,
                    voicePrint1 = member.voicePrint1,
                    voicePrint2 = member.voicePrint2,
                    voicePrint3 = member.voicePrint3,
                    voiceFeatures = member.voiceFeatures
                )
                if (updateResult.isSuccess) {
                    ToastManager.showSuccess(context, "头像上传成功")
                } else {
                    val error = updateResult.exceptionOrNull()
                    // The message includes the exception's text, which is interpolated as "null"
                    // when no exception or message is present.
                    ToastManager.showError(context, "更新头像失败：${error?.message}")
                }
            } else {
                ToastManager.showError(context, "图片上传失败")
            }
        } catch (e: Exception) {
            // Exceptions from opening the stream, copying, uploading or updating all end up here,
            // and are reported as a single error toast.
            ToastManager.showError(context, "头像上传出错: ${e.message}")
        } finally {
            // This runs on every path, including exceptions, so the card always becomes clickable
            // again once the coroutine ends.
            isUploading.value = false
        }
    }
}
