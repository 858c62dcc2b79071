package top.valvarex.timemachine.app.ui

class IndexedItemAccessor<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    /**
     * index must be within items or this throws; transform runs on every call.
     */
    fun getItem(index: Int): R {
        return transform(items[index])
    }

    override fun invoke(p1: Int): R {
        return getItem(p1)
    }
}
