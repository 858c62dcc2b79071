package top.valvarex.timemachine.app.ui

/**
 * Content type function for lazy list items, looked up by index.
 */
class ItemContentTypeFunction(
    private val contentTypeFunction: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must lie within items; the type comes from that item.
        return contentTypeFunction(items[index])
    }
}
