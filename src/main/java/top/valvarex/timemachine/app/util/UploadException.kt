package top.valvarex.timemachine.app.util

import java.io.File

sealed class UploadException : Exception() {
    /**
     * uploadedFiles may hold null entries, and errors carries the messages for the failed parts.
     */
    data class PartialFailure(
        val uploadedFiles: List<File?>,
        val errors: List<String>
    ) : UploadException()

    data class UploadFailed(
        val error: Throwable
    ) : UploadException()
}
