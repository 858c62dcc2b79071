/*
 * Toggles one member name in a shared selected-members set as a plain function object, replacing
 * the set with a copy so the state write is observed.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState

class RoleToggleAction(
    private val member: String,
    private val selectedMembers: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val updated = selectedMembers.value.toMutableSet()
        if (updated.contains(member)) {
            updated.remove(member)
        } else {
            updated.add(member)
        }
        selectedMembers.value = updated
    }
}
