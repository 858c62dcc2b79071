/*
 * Builds the About screen, which shows the app version, a row that checks for updates, and two
 * entries that open the privacy policy and the user agreement as full-screen overlays. Tapping the
 * update row calls runUpdateCheck, which toggles a checking flag around
 * UpdateManager.checkForUpdates in a coroutine; handleUpdateResult then turns the returned UiState
 * into a toast or into showing UpdateAlertView. That dialog loads version details on its own. When
 * isUpdateRequired is true, the dialog hides the later button, and dismissIfNotInstallable ignores
 * outside taps and back presses. Which overlay or spinner is visible depends only on remembered
 * MutableState flags owned by AboutView.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.util.AppVersionHelper
import top.valvarex.timemachine.app.util.AppVersionInfo
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.UiState
import top.valvarex.timemachine.app.util.UpdateManager

@Composable
fun AboutView(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flag drives exactly one overlay or spinner. remember keeps them across recompositions,
    // but they return to false whenever AboutView leaves composition and comes back.
    val showPrivacyPolicy = remember { mutableStateOf(false) }
    val showUserAgreement = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val showUpdateAlert = remember { mutableStateOf(false) }
    
    // 版本号
    val version = remember { AppVersionHelper.getVersionName(context) }
    // 浮层提供的关闭操作，没有时回退到 onBack
    val overlayDismiss = LocalOverlayDismiss.current
    
    // Box draws later children on top, so the overlays declared after the Scaffold cover the whole
    // screen, including the top bar.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                AppTopBar(
                    title = "关于",
                    navigationIcon = {
                        IconButton(onClick = {
                            if (overlayDismiss != null) {
                                overlayDismiss()
                            } else {
                                onBack()
                            }
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
            },
            contentWindowInsets = WindowInsets(0.dp)
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .background(Color(0xFFF2F2F7))
            ) {
                // Spacers and the section wrapper only set layout. Every row that does something
                // is inside this first SettingsSection.
                Spacer(modifier = Modifier.height(16.dp))
                SettingsSection {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "版本",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                        // The version string is read once per composition entry through remember,
                        // so it is not looked up again on every recomposition.
                        Text(
                            text = version,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                    // Clicks are disabled while isCheckingUpdate is true. Once a check has set the
                    // flag, further taps cannot start a second overlapping check until the first
                    // one clears it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isCheckingUpdate.value) {
                                // State is passed in as setter lambdas, so runUpdateCheck and
                                // handleUpdateResult only ever touch the flags through these
                                // callbacks.
                                runUpdateCheck(
                                    context = context,
                                    scope = scope,
                                    setChecking = { isCheckingUpdate.value = it },
                                    onResult = { result ->
                                        handleUpdateResult(context, result) { showUpdateAlert.value = it }
                                    }
                                )
                            }
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "检查更新",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                        // The spinner takes the arrow's place for exactly as long as the checking
                        // flag is true, which gives the only visual cue that a check is in
                        // progress.
                        if (isCheckingUpdate.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = "检查更新",
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                    // These rows only flip a flag. The overlay itself is drawn at the Box level so
                    // it is not clipped by the scrolling column.
                    SettingsRow(
                        icon = Icons.Default.Info,
                        iconTint = Color(0xFF007AFF),
                        title = "隐私政策",
                        value = null,
                        isDestructive = false,
                        onClick = { showPrivacyPolicy.value = true }
                    )
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                    SettingsRow(
                        icon = Icons.Default.Info,
                        iconTint = Color(0xFF007AFF),
                        title = "用户协议",
                        value = null,
                        isDestructive = false,
                        onClick = { showUserAgreement.value = true }
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                SettingsSection { }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
        
        if (showPrivacyPolicy.value) {
            // Both the overlay's own dismiss and the inner view's onBack clear the same flag.
            // Either path hides the privacy policy.
            FullScreenOverlay(onDismiss = { showPrivacyPolicy.value = false }) {
                PrivacyPolicyView(
                    onBack = { showPrivacyPolicy.value = false }
                )
            }
        }
        
        if (showUserAgreement.value) {
            FullScreenOverlay(onDismiss = { showUserAgreement.value = false }) {
                UserAgreementView(
                    onBack = { showUserAgreement.value = false }
                )
            }
        }
        
        // Update Alert Overlay
        if (showUpdateAlert.value) {
            // Dialog opens in its own window, so this alert appears above the screen no matter
            // where it is declared in the Box.
            UpdateAlertView(
                onDismiss = { showUpdateAlert.value = false },
                context = context
            )
        }
    }
}


// MARK: - Update Alert View
@Composable
fun UpdateAlertView(
    onDismiss: () -> Unit,
    context: Context
) {
    // versionInfo starts as null, and a failed fetch leaves it null. While it is null, the generic
    // text is shown, and null?.isUpdateRequired(...) == true evaluates to false. That means the
    // later button is visible and dismissal is allowed until details arrive.
    val versionInfo = remember { mutableStateOf<AppVersionInfo?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 异步获取版本信息
    LaunchedEffect(Unit) {
        // The fetch runs in the remembered scope, not the effect's own scope. The Unit key means
        // it starts once per time the dialog enters composition, and the scope is cancelled when
        // the dialog leaves. On failure the error is only logged, and versionInfo keeps its
        // previous value.
        scope.launch {
            try {
                val info = UpdateManager.fetchVersionInfo(context)
                versionInfo.value = info
            } catch (e: Exception) {
                Log.e("UpdateAlertView", "获取版本信息失败", e)
            }
        }
    }

    // Back presses and taps outside the card go through dismissIfNotInstallable, which leaves a
    // forced-update dialog open.
    Dialog(onDismissRequest = { dismissIfNotInstallable(context, onDismiss, versionInfo) }) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "发现新版本",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Each versionInfo.value read sees the same snapshot value within one composition.
                // The non-null check here covers the !! reads below.
                if (versionInfo.value != null) {
                    Text(
                        text = "版本 " + versionInfo.value!!.versionName,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Release notes are skipped when they are either null or empty, so an empty
                    // string does not add a blank text block under the version line.
                    if (!versionInfo.value!!.releaseNotes.isNullOrEmpty()) {
                        Text(
                            text = versionInfo.value!!.releaseNotes!!,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Start
                        )
                    }
                } else {
                    Text(
                        text = "有新版本可用",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // 强制更新时不显示关闭按钮
                    val isForceUpdate = versionInfo.value?.isUpdateRequired(context) == true
                    // isForceUpdate is recomputed on every recomposition. The later button can
                    // vanish as soon as the fetched info reports a required update.
                    if (!isForceUpdate) {
                        // UpdateManager.skipUpdate is called before onDismiss, so it runs even
                        // though the dialog is removed right afterwards.
                        TextButton(
                            onClick = {
                                UpdateManager.skipUpdate(context)
                                onDismiss()
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(text = "稍后")
                        }
                    }
                    // The button is disabled while isDownloading is true. downloadUpdate is called
                    // synchronously before the forced-update check decides whether the dialog
                    // closes.
                    Button(
                        onClick = {
                            // 设置下载状态为 true
                            isDownloading.value = true

                            // 调用下载更新
                            UpdateManager.downloadUpdate(context)

                            // 强制更新时重置下载状态，不关闭弹窗
                            val isForceUpdateRequired = versionInfo.value?.isUpdateRequired(context) == true
                            if (isForceUpdateRequired) {
                                // Both writes to isDownloading happen inside the same click
                                // callback. The next composition therefore sees only false, so in
                                // the forced case no spinner appears, the dialog stays open and
                                // the button stays enabled.
                                isDownloading.value = false
                            } else {
                                // 非强制更新，延迟关闭
                                scope.launch {
                                    // For an optional update, the 500 ms delay keeps the spinner
                                    // visible and the button disabled before closing. The flag is
                                    // cleared before onDismiss removes the dialog and cancels this
                                    // scope.
                                    delay(500L)
                                    isDownloading.value = false
                                    onDismiss()
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isDownloading.value,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEAE4F))
                    ) {
                        // 根据下载状态显示进度或按钮文字
                        if (isDownloading.value) {
                            // The spinner replaces the button label only while the delayed close
                            // of an optional update is pending.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(text = "立即更新", color = Color.White)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A dialog is treated as optional unless the loaded info says an update is required. Example: with
 * info still null, the dismiss goes through; with isUpdateRequired returning true, the request is
 * ignored.
 */
private fun dismissIfNotInstallable(context: Context, onDismiss: () -> Unit, state: MutableState<AppVersionInfo?>) {
    val isForceUpdate = state.value?.isUpdateRequired(context) == true
    if (!isForceUpdate) {
        onDismiss()
    }
}

/**
 * Runs the check in the caller's scope, so leaving the About screen cancels it. The check is
 * bracketed by setChecking(true) and setChecking(false) so the row's spinner matches the call's
 * lifetime.
 */
private fun runUpdateCheck(
    context: Context,
    scope: CoroutineScope,
    setChecking: (Boolean) -> Unit,
    onResult: (UiState) -> Unit
) {
    scope.launch {
        setChecking(true)
        // The result is handed to onResult only after the checking flag is cleared. A dialog or
        // toast therefore never appears while the row still shows its spinner.
        val result = UpdateManager.checkForUpdates(context, true)
        setChecking(false)
        onResult(result)
    }
}

/**
 * Maps each UiState of a finished check to one UI reaction. Example: SuccessState shows the
 * up-to-date toast, LoadingState opens the update dialog, IdleState does nothing, and ErrorState
 * shows its message in an alert toast.
 */
private fun handleUpdateResult(context: Context, result: UiState, setShown: (Boolean) -> Unit) {
    when (result) {
        is UiState.SuccessState -> {
            ToastManager.showSuccess(context, "当前已是最新版本")
        }
        is UiState.LoadingState -> {
            // This branch alone makes the update dialog visible. setShown sets AboutView's
            // showUpdateAlert flag.
            setShown(true)
        }
        is UiState.IdleState -> {
            // 不做处理
        }
        is UiState.ErrorState -> {
            // The message from ErrorState is inserted after the fixed prefix. A null message is
            // rendered as the text "null" by string interpolation.
            ToastManager.showAlert(context, "检查更新失败: ${result.message}")
        }
    }
}
