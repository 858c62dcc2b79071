/*
 * Builds ASRClassify records, either by copying an existing ASRClassify or by mapping an ASRResult
 * and filling every field it lacks with fixed placeholder values.
 */
package top.valvarex.timemachine.app.model

object ASRClassifyConverter {
    /**
     * 从ASRClassifyData转换为ASRClassify
     */
    fun fromASRClassifyData(data: ASRClassify): ASRClassify {
        // Delegates entirely to copy() on the argument, changing no field.
        return data.copy()
    }
    
    /**
     * 从ASRResult转换为ASRClassify
     */
    fun fromASRResult(detail: ASRResult): ASRClassify {
        // Arguments are positional and must follow the constructor order; only id, userId,
        // startTime, stMs, etMs and isDeleted come from detail, while the rest are constants such
        // as 0, "", "N/A", "D", "m4a" and null.
        return ASRClassify(
            detail.id,
            detail.userId,
            detail.startTime,
            0,
            0,
            detail.stMs,
            detail.etMs,
            "",
            "N/A",
            "",
            "N/A",
            "",
            "D",
            "m4a",
            null,
            "",
            detail.isDeleted
        )
    }
}
