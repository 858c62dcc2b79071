/*
 * Flips an ASR classification's favourite status through a suspending sync call, then shows a
 * success or failure toast. The shared pending flag is cleared after the call returns, whether the
 * sync succeeded or failed.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.syncClassifyFavoriteAsync
import top.valvarex.timemachine.app.util.ToastManager

/**
 * Represents the favorite toggle action for ASR classification.
 */
class ToggleFavoriteAction(
    private val classify: ASRClassify,
    private val context: Context,
    private val pendingState: MutableState<Boolean>
) {
    /**
     * Executes the toggle favorite action.
     */
    suspend fun invoke() {
        // The requested value is the inverse of the current one, so a favourited record yields
        // false and an unfavourited one yields true.
        val favoriteValue = if(classify.isFavorited()) false else true
        val result = classify.syncClassifyFavoriteAsync(context, favoriteValue)
        pendingState.value = false
        if (result.isSuccess) {
            // The message follows the requested value: adding shows the added text, and removing
            // shows the cancelled text.
            ToastManager.showSuccess(
                context,
                if (favoriteValue) "已添加到收藏" else "已取消收藏"
            )
        } else {
            ToastManager.showFailure(context, "操作失败")
        }
    }
}
