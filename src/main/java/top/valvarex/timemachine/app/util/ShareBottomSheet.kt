/*
 * Shows a sheet of share targets for a record and then carries out the chosen share. The sheet
 * reports one Int option, either a WeChat scene value or SHARE_AUDIO_FILE. shareRecord dispatches
 * on that same value, so the audio marker must not equal any WeChat scene code. For text records
 * the audio choice is never offered.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import kotlinx.coroutines.coroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.ui.ShareToWeChatSuspend
import top.valvarex.timemachine.app.ui.CancelButtonText
import top.valvarex.timemachine.app.ui.ChatViewComposables

/** 分享方式：微信好友、朋友圈（微信的 scene 值），发送录音文件 */
const val SHARE_WECHAT_SESSION = SendMessageToWX.Req.WXSceneSession
const val SHARE_WECHAT_TIMELINE = SendMessageToWX.Req.WXSceneTimeline
/**
 * A local marker, not a WeChat scene. shareRecord tests for it first and hands every other value
 * to WeChat as a scene.
 */
const val SHARE_AUDIO_FILE = 100

/**
 * 分享方式选择面板：选中一种后关闭并交给 onPosted；文字记录没有录音文件可发
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun drawShareBottomSheet(
    data: ASRClassify,
    onDismissRequest: () -> Unit,
    onPosted: (Int) -> Unit
) {
    // Dismisses first, then reports the option, so the sheet is already closing when the share
    // work starts. The cancel button dismisses without reporting.
    val choose = { option: Int -> onDismissRequest(); onPosted(option) }
    ModalBottomSheet(onDismissRequest = onDismissRequest, containerColor = Color.White) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each helper returns a composable lambda, and the trailing () invokes it in this
            // column.
            ChatViewComposables.chooseShareMethodLabelPainter()()
            ChatViewComposables.shareWeChatLabelPainter()()
            OutlinedButton(onClick = { choose(SHARE_WECHAT_SESSION) }, Modifier.fillMaxWidth(), content = ChatViewComposables.shareFriendButtonPainter())
            OutlinedButton(onClick = { choose(SHARE_WECHAT_TIMELINE) }, Modifier.fillMaxWidth(), content = ChatViewComposables.shareMomentsButtonPainter())
            // Compared ignoring case, so fmt "txt" or "TXT" hides the audio button because such
            // records have no recording.
            if (!data.fmt.equals("txt", true)) {
                OutlinedButton(onClick = { choose(SHARE_AUDIO_FILE) }, Modifier.fillMaxWidth()) { Text("发送录音文件") }
            }
            TextButton(onClick = onDismissRequest, Modifier.fillMaxWidth()) { CancelButtonText() }
        }
    }
}

/**
 * 按选择的方式分享记录
 */
suspend fun shareRecord(context: Context, data: ASRClassify, option: Int) = coroutineScope {
    if (option == SHARE_AUDIO_FILE) {
        ShareManager.shareAudioFile(context, data)
    } else {
        // Runs inside coroutineScope, so any coroutines started in this scope must finish before
        // shareRecord returns.
        ShareToWeChatSuspend(context, data, option)(this)
    }
}
