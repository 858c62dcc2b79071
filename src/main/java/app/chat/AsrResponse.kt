package app.chat

import top.valvarex.timemachine.app.model.ASRResult

/** GET /results 的响应：一段录音的识别结果 */
data class AsrResponse(
    val items: List<ASRResult> = emptyList()
)
