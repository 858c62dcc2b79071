/*
 * Gson-mapped ASR classification list response whose success check falls back on code when success
 * is absent.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * ASR分类列表响应
 */
data class ASRClassifyResponse(
    @SerializedName("code")
    val code: Int = 200,
    
    @SerializedName("success")
    val success: Boolean? = true,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("data")
    val data: List<ASRClassify> = emptyList(),
    
    @SerializedName("total_pages")
    val totalPages: Int = 0
) {
    // 兼容性：如果没有success字段，使用code判断
    fun isSuccess(): Boolean {
        // An explicit success value wins, even false alongside code 200; only a null success
        // defers to code == 200.
        return success ?: (code == 200)
    }
}
