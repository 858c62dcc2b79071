package top.valvarex.timemachine.app.ui

import android.content.Context
import top.valvarex.timemachine.app.util.ApiConfig

/**
 * Sends the body as a PUT through ApiConfig.fetchBytes and returns its result unchanged.
 */
internal suspend fun putRequestSuspend(url: String, body: String, context: Context) =
    ApiConfig.fetchBytes(url, "PUT", body, context = context)
