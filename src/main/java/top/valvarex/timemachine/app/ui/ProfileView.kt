/*
 * Builds the "My" tab: a scrollable list of settings sections plus three dialogs, for logout,
 * account deletion and feedback. The shown user comes from tokenManager.userInfoFlow, refreshed
 * once when the tab enters composition. Rows either open a screen through the navigator from
 * LocalScreenNavigator or set one of the remembered flags. Each flag shows its dialog at the
 * bottom of the function. The deletion dialog shares settingsRevoking with its content so it
 * cannot be dismissed mid-request.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import top.valvarex.timemachine.app.util.TokenManager

/**
 * “我的”页：账户、个人资料、家庭成员、本地录音、收藏、反馈、关于、退出登录、注销账户
 */
@Composable
fun ProfileView(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered so the same TokenManager instance is reused across recompositions instead of
    // being looked up each time.
    val tokenManager = remember { TokenManager.getInstance(context) }
    // collectAsState makes every emission of userInfoFlow recompose the page. The account block
    // appears or disappears with it.
    val userInfo = tokenManager.userInfoFlow.collectAsState()
    // openScreen receives a ready composable content lambda, and each navigation row passes its
    // own one from ComposableSingletons.
    val openScreen = LocalScreenNavigator.current
    val scope = rememberCoroutineScope()
    val settingsShowLogout = remember { mutableStateOf(false) }
    val settingsShowRevoke = remember { mutableStateOf(false) }
    // True while the deletion request runs; the revoke dialog's buttons are disabled meanwhile.
    val settingsRevoking = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }

    // Runs once per entry into composition, so the profile is refetched each time this tab is
    // shown and not on recomposition.
    LaunchedEffect(Unit) {
        tokenManager.loadUserInfo()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
    ) {
        AppTopBar(title = "我的")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 96.dp)
        ) {
            // A null user means no profile is loaded yet. The account block and its spacer are
            // skipped, and the rest of the page still renders.
            val currentUser = userInfo.value
            if (currentUser != null) {
                SettingsAccountSection(context, currentUser).RenderAccountSection(this)
                Spacer(modifier = Modifier.height(16.dp))
            }
            SettingsSection {
                // The profile row gets the navigator and tokenManager, so it can open the edit
                // screen itself.
                SettingsProfileSection(openScreen, tokenManager).RenderProfileSection(this)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                SettingsRowView(
                    icon = Icons.Default.People,
                    iconTint = Color(0xFF34C759),
                    title = "家庭管理",
                    subtitle = "添加、编辑家庭成员",
                    onClick = { openScreen(ComposableSingletons.familyMemberContent) },
                )
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                SettingsRowView(
                    icon = Icons.Default.Mic,
                    iconTint = Color(0xFFFEAE4F),
                    title = "本地录音",
                    subtitle = "按日期查看本机录音与文本",
                    onClick = { openScreen(ComposableSingletons.localAudioListContent) },
                )
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                SettingsRowView(
                    icon = Icons.Default.Favorite,
                    iconTint = Color(0xFFFF2D55),
                    title = "我的收藏",
                    subtitle = null,
                    onClick = { openScreen(ComposableSingletons.favoritesContent) },
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            SettingsSection {
                SettingsRowView(
                    icon = Icons.Default.Feedback,
                    iconTint = Color(0xFF5AC8FA),
                    title = "问题反馈",
                    subtitle = null,
                    onClick = { showFeedback.value = true },
                )
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                SettingsAboutSection(openScreen).RenderAboutSection(this)
            }
            Spacer(modifier = Modifier.height(16.dp))
            SettingsSection {
                // The exit and revoke rows only raise their flags. The dialogs below do the actual
                // logout or deletion work.
                SettingsExitSection(settingsShowLogout).RenderExitSection(this)
            }
            Spacer(modifier = Modifier.height(16.dp))
            SettingsSection {
                SettingsRevokeSection(settingsShowRevoke).RenderRevokeSection(this)
            }
        }
    }

    // Logout gets a plain Dialog with a custom card. Dismissing it outside or with back just
    // clears the flag.
    if (settingsShowLogout.value) {
        Dialog(onDismissRequest = { settingsShowLogout.value = false }) {
            SettingsDialogCard {
                SettingsLogoutDialogContent(context, tokenManager, settingsShowLogout).RenderLogoutDialog(this)
            }
        }
    }

    if (settingsShowRevoke.value) {
        // While the deletion request is running, taps outside and the back button are ignored, so
        // the dialog cannot close halfway.
        Dialog(onDismissRequest = { if (!settingsRevoking.value) settingsShowRevoke.value = false }) {
            SettingsDialogCard {
                // The content gets both flags: settingsRevoking to mark the request in flight and
                // settingsShowRevoke to close the dialog itself.
                DeleteAccountCardContent(scope, context, tokenManager, settingsRevoking, settingsShowRevoke).run { renderCard() }
            }
        }
    }

    if (showFeedback.value) {
        AlertDialog(
            onDismissRequest = { showFeedback.value = false },
            confirmButton = {
                TextButton(onClick = { showFeedback.value = false }, content = ComposableSingletons.confirmLabel)
            },
            title = ComposableSingletons.feedbackTitle,
            text = ComposableSingletons.feedbackMessage
        )
    }
}

@Composable
private fun SettingsDialogCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // Shared frame for the logout and deletion dialogs: full width with a 16dp margin, 28dp
    // corners and the theme surface colour.
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        content = content
    )
}
