/*
 * Gson type token capturing APIResponse<FamilyMember> so Gson can parse that generic type despite
 * erasure.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.FamilyMember

internal class CreateNewFamilyMemberWithExtrasToServerResponseType : TypeToken<APIResponse<FamilyMember>>() {
}
