/*
 * Detail response holding a segment list; success requires code to be exactly 200.
 */
package top.valvarex.timemachine.app.model

/**
 * ASR结果详情响应数据类
 */
data class ASRResultDetailResponse(
    val code: Int?,
    val message: String?,
    val data: List<ASRResult>
) {
    fun isSuccess(): Boolean = code == 200
}
