/*
 * Gson type token for APIResponse<FamilyMember>, used to parse the add-member reply.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.FamilyMember

internal class AddNewFamilyMemberResponseType : TypeToken<APIResponse<FamilyMember>>()
