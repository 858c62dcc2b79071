/*
 * A function object that ignores its argument and always returns null.
 */
package top.valvarex.timemachine.app.ui

object NullResultFunction : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
