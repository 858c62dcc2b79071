/*
 * Holds one family member as exchanged in JSON through Gson. It carries profile text, three
 * voice-print strings with a float feature list, and ids linking the member to a family and,
 * optionally, a user account.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/**
 * Callers building one in Kotlin must pass role, id and familyId, which have no defaults; every
 * other property defaults to null. All properties are var, so fields can change after parsing.
 */
data class FamilyMember(
    @SerializedName("role")
    var role: String,
    @SerializedName("nickname")
    var nickname: String? = null,
    @SerializedName("birthday")
    var birthday: String? = null,
    @SerializedName("introduction")
    var introduction: String? = null,
    @SerializedName("attention")
    var attention: String? = null,



    @SerializedName("voice_print_1")
    var voicePrint1: String? = null,
    @SerializedName("voice_print_2")
    var voicePrint2: String? = null,
    @SerializedName("voice_print_3")
    var voicePrint3: String? = null,
    @SerializedName("voice_features")
    var voiceFeatures: List<Float>? = null,


    @SerializedName("id")
    var id: Int,
    @SerializedName("family_id")
    var familyId: Int,
    @SerializedName("user_id")
    var userId: Int? = null,
    @SerializedName("member_status")
    var memberStatus: String? = null,
    @SerializedName("avatar")
    var avatar: String? = null,

    @SerializedName("phone")
    var phone: String? = null,

    @SerializedName("dataset_id")
    var datasetId: String? = null

)
