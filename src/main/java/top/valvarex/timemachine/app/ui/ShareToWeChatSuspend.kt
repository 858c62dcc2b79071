package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.util.ShareManager

/**
 * Suspend wrapper that shares classify to WeChat in the given scene (chat or moments) from a coroutine.
 */
internal class ShareToWeChatSuspend(
    private val context: Context,
    private val classify: ASRClassify,
    private val scene: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. The share runs in the caller's coroutine, and scene is passed through
     * unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        ShareManager.shareToWeChat(context, classify, scene)
    }
}
