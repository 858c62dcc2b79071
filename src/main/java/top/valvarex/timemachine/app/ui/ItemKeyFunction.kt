package top.valvarex.timemachine.app.ui

/**
 * Key function for lazy list items, looked up by index.
 */
class ItemKeyFunction(
    private val keyFunction: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return keyFunction(items[index])
    }
}
