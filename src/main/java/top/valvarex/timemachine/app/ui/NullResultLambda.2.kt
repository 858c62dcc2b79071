package top.valvarex.timemachine.app.ui

// Maps every item to null.
internal object NullResultLambda : (Any?) -> Any? {
    /**
     * The argument is ignored, so null or any value gives null.
     */
    override fun invoke(message: Any?): Any? = null
}
