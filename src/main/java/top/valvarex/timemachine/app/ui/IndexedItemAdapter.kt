/*
 * Maps an index to transform(items[index]); an index outside the list throws
 * IndexOutOfBoundsException.
 */
package top.valvarex.timemachine.app.ui

internal class IndexedItemAdapter<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int): R = transform(items[index])
}
