/*
 * Gson type token keeping APIResponse<FamilyMember>'s generic argument, which erasure would drop.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.FamilyMember

internal class CreateFamilyWithFirstMemberResponseType : TypeToken<APIResponse<FamilyMember>>()
