package top.valvarex.timemachine.app.util

sealed class UploadException : Exception() {
    /**
     * uploadedFiles holds the remote paths that did upload, and errors the exceptions of the failed parts.
     */
    data class PartialFailure(
        val uploadedFiles: List<String>,
        val errors: List<Exception>
    ) : UploadException()

    data class UploadFailed(
        val error: Throwable
    ) : UploadException()
}
