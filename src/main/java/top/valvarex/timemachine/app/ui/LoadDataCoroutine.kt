/*
 * Loads the audio text through ApiConfig, passing the URL held in a shared reference.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import kotlin.jvm.internal.Ref
import top.valvarex.timemachine.app.util.ApiConfig

internal class LoadDataCoroutine(
    private val text: Ref.ObjectRef<String?>,
    private val context: Context,
) {
    /**
     * text.element is read when invoke runs, not when the object is built, so later updates to the
     * reference are used.
     */
    suspend operator fun invoke(): Any? = ApiConfig.requestAudioText(
        url = text.element,
        context = context
    )
}
