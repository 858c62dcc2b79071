package top.valvarex.timemachine.app.ui

/**
 * Class implementation of Function1 that returns the mapped item at an index.
 */
class IndexedItemAccessor<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    /**
     * index must be within items or this throws; transform runs on every call.
     */
    fun getItem(index: Int): R {
        // The index is not checked; an out-of-range index throws before mapper runs.
        return transform(items[index])
    }

    override fun invoke(p1: Int): R {
        return getItem(p1)
    }
}
