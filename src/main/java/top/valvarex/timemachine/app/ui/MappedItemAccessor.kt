package top.valvarex.timemachine.app.ui

/**
 * Class implementation of Function1 that returns a mapped item.
 */
class MappedItemAccessor(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index is not checked; an out-of-range index throws before mapper runs.
        return mapper(items[index])
    }
}
