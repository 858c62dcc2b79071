/*
 * Posts the given params unchanged to the add-member endpoint and returns the FamilyMember found
 * in the reply's data field. A status outside 200..201 or a missing body returns null before any
 * parsing, and a parse error or a null parse result is logged and also yields null.
 */
package top.valvarex.timemachine.app.util

import android.util.Log
import kotlinx.coroutines.CancellationException

import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.FamilyMember

// 内部实现，不对外暴露
internal suspend fun FamilyMemberManager.addFamilyMemberCoroutine(
    params: Map<String, Any>
): FamilyMember? {
    try {
        val (responseBytes, statusCode) = sendRequestAsync(ApiConfig.addMemberUrl(), "POST", params)

        if (statusCode !in 200..201 || responseBytes == null) {
            return null
        }

        val responseStr = String(responseBytes)
        Log.d("FamilyMemberManager", "收到接口返回数据: $responseStr")

        // 使用字段化的 Gson 实例解析响应，并主动检查返回值
        var apiResponse: APIResponse<FamilyMember>? = null
        try {
            apiResponse = gson.fromJson(responseStr, AddNewFamilyMemberResponseType().type)
            if (apiResponse == null) {
                Log.e("FamilyMemberManager", "GSON 解析返回为 null, 类型: ${APIResponse::class.java.name}")
            }
        } catch (e: Exception) {
            Log.e("FamilyMemberManager", "解析响应失败: ${e.message}\nJSON内容: $responseStr", e)
        }

        return apiResponse?.data
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than being logged as a failed add
        // that returns null.
        if (e is CancellationException) throw e
        Log.e("FamilyMemberManager", "添加成员失败: ${e.message}", e)
        return null
    }
}
