/*
 * Copies the child's tags, removes or adds the tag depending on selected, and sends a child copy
 * with the new list to onChange.
 */
package top.valvarex.timemachine.app.ui

internal class ToggleSelectionAction(
    private val child: ChildInfo,
    private val selected: Boolean,
    private val tag: String,
    private val onChange: (ChildInfo) -> Unit
) : () -> Unit {
    override fun invoke() {
        val next = child.focusTags.toMutableList().apply { if (selected) remove(tag) else add(tag) }
        onChange(child.copy(focusTags = next))
    }
}
