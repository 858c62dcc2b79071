package top.valvarex.timemachine.app.ui

/**
 * Item function that always returns null.
 */
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Returning Nothing? lets it serve as any nullable item-to-key function.
     */
    override fun invoke(item: Any?): Nothing? = null
}
