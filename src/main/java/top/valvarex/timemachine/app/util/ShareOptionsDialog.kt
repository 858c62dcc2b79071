package top.valvarex.timemachine.app.util

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import top.valvarex.timemachine.app.model.ASRClassify

/** 分享方式：微信好友、朋友圈（微信的 scene 值），发送录音文件 */
const val SHARE_WECHAT_SESSION = SendMessageToWX.Req.WXSceneSession
const val SHARE_WECHAT_TIMELINE = SendMessageToWX.Req.WXSceneTimeline
const val SHARE_AUDIO_FILE = 100

/**
 * 分享方式选择面板；文字记录没有录音文件可发
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareOptionsDialog(
    data: ASRClassify,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
            ListItem(
                headlineContent = { Text("微信好友") },
                modifier = Modifier.clickable { onDismiss(); onSelect(SHARE_WECHAT_SESSION) }
            )
            ListItem(
                headlineContent = { Text("朋友圈") },
                modifier = Modifier.clickable { onDismiss(); onSelect(SHARE_WECHAT_TIMELINE) }
            )
            if (!data.fmt.equals("txt", true)) {
                ListItem(
                    headlineContent = { Text("发送录音文件") },
                    modifier = Modifier.clickable { onDismiss(); onSelect(SHARE_AUDIO_FILE) }
                )
            }
            HorizontalDivider(thickness = 8.dp, color = Color.LightGray.copy(alpha = 0.5f))
            ListItem(
                headlineContent = { Text("取消") },
                modifier = Modifier.clickable { onDismiss() }
            )
        }
    }
}

/**
 * 按选择的方式分享记录
 */
suspend fun shareRecord(context: Context, data: ASRClassify, option: Int) {
    if (option == SHARE_AUDIO_FILE) {
        ShareManager.shareAudioFile(context, data)
    } else {
        ShareManager.shareToWeChat(context, data, option)
    }
}
