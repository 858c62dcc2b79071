package top.valvarex.timemachine.app.ui

// Maps every item to null.
/**
 * Simple Function1 implementation that always returns null.
 */
object NullResultLambda : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and returns null for any input.
     */
    override fun invoke(args: Any?): Nothing? = null
}
