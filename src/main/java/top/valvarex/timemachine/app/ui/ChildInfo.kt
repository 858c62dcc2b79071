/*
 * Holds one child's editable profile; each new instance gets a random UUID id, and birthday
 * defaults to the moment of creation until a user picks one.
 */
package top.valvarex.timemachine.app.ui

import java.util.UUID

data class ChildInfo(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var gender: Gender = Gender.MALE,
    var birthday: Long = System.currentTimeMillis(),
    /** birthday 是否已由用户显式选择 */
    var hasSelectedBirthday: Boolean = false,
    var description: String = "",
    var focusTags: List<String> = ArrayList(),
    var focusExtra: String = ""
) {
    enum class Gender(val label: String, val emoji: String) {
        MALE("男", "👦"),
        FEMALE("女", "👧")
    }
}
