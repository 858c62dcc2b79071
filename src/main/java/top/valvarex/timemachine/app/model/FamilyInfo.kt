/*
 * Describes one family from JSON: a numeric family id, an optional admin username and the list of
 * its members.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

data class FamilyInfo(
    @SerializedName("family_id")
    val familyId: Int,
    @SerializedName("admin_username")
    val adminUsername: String? = null,
    
    @SerializedName("members")
    val members: List<FamilyMember>
)
