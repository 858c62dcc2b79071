package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ShareManager

// 创建 classifyTaskEffect
internal fun createClassifyTaskEffect(context: Context, classify: ASRClassify, index: Int): suspend CoroutineScope.() -> kotlin.Unit = { ShareManager.shareToWeChat(context, classify, index) }
