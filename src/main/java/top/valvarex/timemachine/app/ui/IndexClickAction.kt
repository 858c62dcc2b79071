/*
 * Binds one index to a click callback and passes it on when invoked.
 */
package top.valvarex.timemachine.app.ui

internal class IndexClickAction(
    private val onItemClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onItemClick(index)
    }
}
