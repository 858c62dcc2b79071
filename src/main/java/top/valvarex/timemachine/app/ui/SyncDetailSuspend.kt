/*
 * Exposes syncing an ASRClassify to the server as a suspend call forwarding to syncDetailToServer.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.syncDetailToServer

internal suspend fun syncDetailSuspend(
    classify: ASRClassify,
    context: Context,
) = classify.syncDetailToServer(context)
