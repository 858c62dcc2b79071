/*
 * Provides the profile edit screen, which changes the avatar, the username and the keywords, and
 * shows the phone number. The screen owns every piece of UI state as remembered MutableState
 * values and passes them into helper content objects that draw each row. For the avatar, a tap on
 * it opens the source dialog. Camera and album results become a Bitmap that uploadAvatarBitmap
 * stores as a cache JPEG and uploads. Username and keyword edits go through submitUsername or
 * onKeywordsSubmit into updateUserProfile, which sends a PUT with JSON. On status 200 it reloads
 * user info, and tokenManager.userInfoFlow then pushes the new profile back into userInfoState.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.model.UserInfo
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.ImageUploader
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

/**
 * 个人资料编辑：头像、用户名、手机号、关键词
 */
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    tokenManager: TokenManager
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val backAction = backGestureLocal.current

    // Seeded from the cached tokenManager.userInfo so the first frame has data. The flow collector
    // below keeps it current from then on.
    val userInfoState = remember { mutableStateOf(tokenManager.userInfo) }
    val savingState = remember { mutableStateOf(false) }
    val menuVisibleState = remember { mutableStateOf(false) }
    val editingState = remember { mutableStateOf(false) }
    // nicknameDraft holds the text being typed and nicknameState holds the shown name. Both start
    // empty, and ProfileFieldsContent fills and reads them together with the focus requester.
    val nicknameFocusRequester = remember { FocusRequester() }
    val nicknameDraft = remember { mutableStateOf("") }
    val nicknameState = remember { mutableStateOf("") }
    val keywordPickerOpen = remember { mutableStateOf(false) }
    val keywordsText = remember { mutableStateOf("") }
    // Starts from the cached keywords, or an empty list when there is no user yet, so the keyword
    // line is not blank before the first emission.
    val keywordList = remember { mutableStateOf(tokenManager.userInfo?.keywords ?: emptyList()) }

    // Keyed on Unit, so collection starts once per composition and is cancelled when the screen
    // leaves. Each emission is handed to UserInfoCollector together with userInfoState.
    LaunchedEffect(Unit) {
        tokenManager.userInfoFlow.collect(UserInfoCollector(userInfoState))
    }
    // The read-only keyword line follows the saved profile.
    LaunchedEffect(userInfoState.value?.keywords) {
        // The key is the keywords list itself, so this reruns only when an emitted profile carries
        // a list that is not equal to the previous one.
        keywordList.value = userInfoState.value?.keywords ?: emptyList()
    }

    // TakePicturePreview returns a Bitmap, or null when the user cancels. A null result does
    // nothing, so the saving flag is never set for a cancelled shot.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) uploadAvatarBitmap(scope, context, tokenManager, savingState, bitmap)
    }
    // PickVisualMedia returns a content Uri, or null on cancel. The image is decoded off the main
    // thread before the upload starts.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Decoding runs on Dispatchers.IO. A null bitmap, meaning the Uri could not be
                // read, shows an alert instead of uploading.
                val bitmap = withContext(Dispatchers.IO) { loadImageBitmapFromUri(uri, context) }
                if (bitmap != null) {
                    uploadAvatarBitmap(scope, context, tokenManager, savingState, bitmap)
                } else {
                    ToastManager.showAlert(context, "无法读取所选图片")
                }
            }
        }
    }

    // Zero content insets keep Scaffold from adding system-bar padding to the body, so
    // paddingValues only account for the top bar.
    Scaffold(
        topBar = {
            AppTopBar(
                title = "个人资料",
                navigationIcon = { ChoiceButtonContent(backAction, onBack).renderButton() }
            )
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color(0xFFF2F2F7))
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp)
        ) {
            SettingsSection {
                ProfileEditRow("头像") {
                    AvatarContent(savingState, menuVisibleState, userInfoState).renderAvatar()
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                ProfileEditRow("用户名") {
                    ProfileFieldsContent(
                        editingState, nicknameFocusRequester, tokenManager, context, scope,
                        keyboardController, nicknameDraft, nicknameState, userInfoState
                    ).renderFields()
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                ProfileEditRow("手机号") {
                    PhoneContent(userInfoState).renderPhone()
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            SettingsSection {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "关键词", color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
                    ProfileEditContent(
                        keyboardController, tokenManager, context, scope,
                        keywordPickerOpen, keywordsText, keywordList, userInfoState
                    )
                }
            }
        }
    }

    // The source menu is a plain AlertDialog. Each button closes it first and then starts its
    // launcher, so the dialog is gone when the picker returns.
    if (menuVisibleState.value) {
        AlertDialog(
            onDismissRequest = { menuVisibleState.value = false },
            title = ProfileEditLambdas.imageSourceLabel,
            confirmButton = {
                TextButton(
                    onClick = {
                        menuVisibleState.value = false
                        cameraLauncher.launch(null)
                    },
                    content = ProfileEditLambdas.takePhotoButton
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        menuVisibleState.value = false
                        albumLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    content = ProfileEditLambdas.pickAlbumButton
                )
            }
        )
    }
}

@Composable
private fun ProfileEditRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    // Label on the left. The weighted Column takes the remaining width and right-aligns whatever
    // control the caller passes in.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End, content = content)
    }
}

/**
 * 把选中的图片存为 JPEG，上传到 OSS，再把地址交给服务器（saveAvatarUrl 随后删除本地文件）
 */
private fun uploadAvatarBitmap(
    scope: CoroutineScope,
    context: Context,
    tokenManager: TokenManager,
    savingState: MutableState<Boolean>,
    bitmap: Bitmap
) {
    // Set before the coroutine starts so the avatar shows the saving state at once. The finally
    // block clears it on every exit path.
    savingState.value = true
    scope.launch {
        try {
            // The name is unique per millisecond inside the app cache directory, so repeated
            // uploads do not overwrite an earlier file.
            val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
            // Writing the JPEG runs on Dispatchers.IO. A false result means nothing usable was
            // written, so the partial file is removed and the upload is skipped.
            val saved = withContext(Dispatchers.IO) { SaveBitmapJpegSuspend(file, bitmap)(this) }
            if (!saved) {
                file.delete()
                ToastManager.showAlert(context, "头像上传失败: 图片保存失败")
                return@launch
            }
            // The remote key groups avatars by userId. It calls currentTimeMillis again, so its
            // number can differ from the local file name.
            val remotePath = "avatar/user/${tokenManager.userId}/${System.currentTimeMillis()}.jpg"
            // On failure the local file is deleted here. On success the file is handed on, because
            // saveAvatarUrl deletes it only after it finishes.
            ImageUploader.upload(context, file, remotePath).fold(
                onSuccess = { avatarUrl -> saveAvatarUrl(tokenManager, avatarUrl, context, file) },
                onFailure = { e ->
                    file.delete()
                    ToastManager.showAlert(context, "头像上传失败: ${e.message}")
                }
            )
        } finally {
            // Runs after success, failure, early return or an exception, so the avatar never stays
            // stuck in the saving state.
            savingState.value = false
        }
    }
}

/**
 * 修改当前用户的资料字段；成功后重新加载用户信息
 */
private suspend fun updateUserProfile(context: Context, tokenManager: TokenManager, fields: Map<String, Any>): Boolean {
    return try {
        // Returns true only for HTTP 200; any other status, or a thrown exception, shows an alert
        // and returns false. Callers therefore invoke onSuccess only after the server accepted the
        // change.
        val url = ApiConfig.getBaseUrl() + ApiConfig.PATH_USER_PROFILE
        // Fields are serialised as a JSON object, for example mapOf("username" to "Tom") becomes
        // {"username":"Tom"}. Only the keys passed in are sent.
        val (bytes, code) = putRequestSuspend(url, Gson().toJson(fields), context)
        // Any other code, including other 2xx values, counts as failure. The response body is
        // logged as UTF-8 text to help diagnosis.
        if (code == 200) {
            // Reloading user info after a success is what refreshes userInfoFlow, and through it
            // userInfoState and the keyword line.
            tokenManager.loadUserInfo()
            true
        } else {
            Log.e("ProfileEditScreen", "保存资料失败: $code ${String(bytes, Charsets.UTF_8)}")
            ToastManager.showAlert(context, "保存失败，状态码: $code")
            false
        }
    } catch (e: Exception) {
        Log.e("ProfileEditScreen", "保存资料异常", e)
        ToastManager.showAlert(context, "保存失败: ${e.message}")
        false
    }
}

/**
 * 保存关键词：按中英文逗号分隔，去掉空项与重复项；与当前列表相同时不请求服务器
 */
internal fun onKeywordsSubmit(
    inputText: String,
    currentKeywords: List<String>,
    tokenManager: TokenManager,
    context: Context,
    scope: CoroutineScope,
    onSuccess: () -> Unit
) {
    // For example, "a, b，a,,c" splits into "a", " b", "a", "", "c". After trimming, dropping
    // blanks and removing duplicates this gives [a, b, c], and the first occurrence keeps its
    // place.
    val keywords = inputText.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // The comparison is order-sensitive. [b, a] against a saved [a, b] counts as a change and is
    // sent to the server.
    if (keywords == currentKeywords) {
        onSuccess()
        return
    }
    // onSuccess runs only if the server returned 200, so on failure the picker stays open with the
    // typed text.
    scope.launch {
        if (updateUserProfile(context, tokenManager, mapOf("keywords" to keywords))) {
            ToastManager.showSuccess(context, "关键词已保存")
            onSuccess()
        }
    }
}

/**
 * 保存用户名：空名（去掉首尾空白后）不提交；与原名相同时直接结束编辑
 */
internal fun submitUsername(
    newName: String,
    oldName: String,
    tokenManager: TokenManager,
    context: Context,
    scope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    onSuccess: () -> Unit
) {
    // The keyboard is hidden before validation, so it also closes when the name is rejected as
    // empty.
    keyboardController?.hide()
    val name = newName.trim()
    if (name.isEmpty()) {
        ToastManager.showWarning(context, "用户名不能为空")
        return
    }
    // Only the new name is trimmed. For example, "  Tom " against an oldName of "Tom" ends editing
    // without a request, while an oldName of "Tom " would trigger one.
    if (name == oldName) {
        onSuccess()
        return
    }
    // As with keywords, editing ends only after a 200 response. Otherwise the draft stays for
    // another try.
    scope.launch {
        if (updateUserProfile(context, tokenManager, mapOf("username" to name))) {
            ToastManager.showSuccess(context, "用户名已保存")
            onSuccess()
        }
    }
}
