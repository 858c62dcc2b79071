package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ShareManager

// 创建 shareToWeChatEffect
internal fun createShareToWeChatEffect(context: Context, classify: ASRClassify, scene: Int): suspend CoroutineScope.() -> kotlin.Unit = { ShareManager.shareToWeChat(context, classify, scene) }
