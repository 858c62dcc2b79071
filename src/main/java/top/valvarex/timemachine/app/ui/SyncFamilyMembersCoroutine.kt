/*
 * Seeds local pending members in three passes, current role, then children, then selected roles. A
 * member with a negative id counts as local pending. Every existence check reads
 * memberListState.value at the moment it runs.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.FamilyMemberManager

/**
 * Adds local pending members for the current role, each child and each selected role, skipping any
 * that already exist, then sets the initialized flag.
 */
internal class SyncFamilyMembersCoroutine(
    private val manager: FamilyMemberManager,
    private val role: String,
    private val childInfos: List<ChildInfo>,
    private val selectedRoles: Set<String>,
    private val memberListState: State<List<FamilyMember>>,
    private val initializedState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Any local member with the current role blocks creation, whatever its nickname.
        val currentRoleLocal = memberListState.value.any {
            it.role == role && it.id < 0
        }
        if (!currentRoleLocal) {
            manager.createLocalPendingMember(role)
        }
        childInfos.forEach { child ->
            val roleLabel = if (child.gender == ChildInfo.Gender.MALE) "儿子" else "女儿"
            val exists = memberListState.value.any {
                // Children are deduplicated by role label plus nickname, and a null nickname
                // compares as an empty string.
                it.role == roleLabel && (it.nickname ?: "") == child.name && it.id < 0
            }
            if (!exists) {
                // child.birthday is read as epoch milliseconds and formatted in the default time
                // zone.
                val birthday = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(Date(child.birthday))
                val tagList = mutableListOf<String>()
                tagList.addAll(child.focusTags)
                if (child.focusExtra.isNotBlank()) {
                    // With focusTags ["a","b"] and focusExtra " b, c,," this gives
                    // ["a","b","b","c"], and distinct turns that into "a,b,c".
                    tagList.addAll(child.focusExtra.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                }
                val focus = tagList.distinct().joinToString(",")
                manager.createLocalPendingMember(
                    role = roleLabel,
                    nickname = child.name,
                    birthday = birthday,
                    remark = child.description.ifEmpty { null },
                    tags = focus.ifEmpty { null }
                )
            }
        }
        selectedRoles.forEach { memberRole ->
            val exists = memberListState.value.any {
                it.role == memberRole && it.id < 0
            }
            if (!exists) {
                manager.createLocalPendingMember(memberRole)
            }
        }
        // This is set only after every creation call returns, so an exception from any of them
        // leaves the flag false.
        initializedState.value = true
    }
}
