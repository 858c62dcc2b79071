/*
 * Creates a family on the server together with its first member, then records that member locally.
 * Only the role is always sent, and each other field joins the POST body only when it is non-null
 * and non-empty. On a 200 or 201 reply whose body parses to an APIResponse with data, the member
 * is appended to mutableMembers on the main thread, saved, and its familyId stored before
 * refreshPushTag runs. A bad status, a missing body or unparseable data returns null before any
 * local change.
 */
package top.valvarex.timemachine.app.util

import android.util.Log

import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.FamilyMember

internal suspend fun FamilyMemberManager.createFamilyExtrasCoroutine(
    role: String,
    nickname: String?,
    birthday: String?,
    introduction: String?,
    attention: String?,
    voicePrint1: String?,
    voicePrint2: String?,
    voicePrint3: String?,
    voiceFeatures: List<Float>?
): FamilyMember? {
    try {
        val params = mutableMapOf<String, Any>(
            "role" to role
        )

        // Empty strings are left out rather than sent, so nickname "" produces no nickname key at
        // all.
        if (!nickname.isNullOrEmpty()) {
            params["nickname"] = nickname
        }
        if (!birthday.isNullOrEmpty()) {
            params["birthday"] = birthday
        }
        if (!introduction.isNullOrEmpty()) {
            params["introduction"] = introduction
        }
        if (!attention.isNullOrEmpty()) {
            params["attention"] = attention
        }
        if (!voicePrint1.isNullOrEmpty()) {
            params["voice_print_1"] = voicePrint1
        }
        if (!voicePrint2.isNullOrEmpty()) {
            params["voice_print_2"] = voicePrint2
        }
        if (!voicePrint3.isNullOrEmpty()) {
            params["voice_print_3"] = voicePrint3
        }
        // The feature vector is sent as a list, and only when it holds at least one value.
        if (!voiceFeatures.isNullOrEmpty()) {
            params["voice_features"] = voiceFeatures
        }

        val (responseBytes, statusCode) = sendRequestAsync(ApiConfig.createFamilyUrl(), "POST", params)

        if (statusCode !in 200..201 || responseBytes == null) {
            return null
        }

        val responseStr = String(responseBytes)
        Log.d("FamilyMemberManager", "收到接口返回数据: $responseStr")

        // 使用字段化的 Gson 实例解析响应
        var apiResponse: APIResponse<FamilyMember>? = null
        try {
            apiResponse = gson.fromJson(responseStr, object : TypeToken<APIResponse<FamilyMember>>() {}.type)
            if (apiResponse == null) {
                Log.e("FamilyMemberManager", "GSON 解析返回为 null, 类型: ${APIResponse::class.java.name}")
            }
        } catch (e: Exception) {
            Log.e("FamilyMemberManager", "解析响应失败: ${e.message}\nJSON内容: $responseStr", e)
        }

        // A failed parse and a reply without data both end here with null, so nothing is added
        // locally.
        val newMember = apiResponse?.data ?: return null

        // Add to local list and save
        withContext(Dispatchers.Main) {
            // A new list is built and assigned rather than changing the current one in place, so
            // mutableMembers receives a different list object.
            val updatedMembers = mutableMembers.value.toMutableList()
            updatedMembers.add(newMember)
            mutableMembers.value = updatedMembers
            saveMembersLocally(updatedMembers)
            // The family id comes from the server's member, and apply writes it without blocking
            // the main thread.
            prefs.edit().putInt(familyIdKey, newMember.familyId).apply()
            refreshPushTag()
        }

        return newMember
    } catch (e: Exception) {
        Log.e("FamilyMemberManager", "创建家庭失败: ${e.message}", e)
    }
    return null
}
