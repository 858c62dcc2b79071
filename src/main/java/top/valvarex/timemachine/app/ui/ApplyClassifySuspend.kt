package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ShareManager

/**
 * Suspend wrapper that shares the entry at index of classify to WeChat from a coroutine.
 */
internal class ApplyClassifySuspend(
    private val context: Context,
    private val classify: ASRClassify,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ShareManager.shareToWeChat(context, classify, index)
    }
}
