/*
 * Recognition response; success means code equals 200, and a null code fails.
 */
package top.valvarex.timemachine.app.model

/**
 * ASR识别响应的数据类
 * code=200表示成功
 */
data class ASRRecognizeResponse(
    val code: Int?,
    val message: String?,
    val data: Any?
) {
    fun isSuccess(): Boolean = code == 200
}
