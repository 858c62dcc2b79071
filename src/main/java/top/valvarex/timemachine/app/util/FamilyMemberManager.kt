package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.model.FamilyMember
import java.net.HttpURLConnection
import java.net.URL

class FamilyMemberManager(private val context: Context) {

    private val gson = Gson()

    private val mutableMembers = MutableLiveData<MutableList<FamilyMember>>(mutableListOf())

    /**
     * A TypeToken subclass keeps the List<FamilyMember> element type at runtime so Gson can
     * deserialize it.
     */
    private class LoadFamilyMembersFromLocalType : TypeToken<List<FamilyMember>>()
    /**
     * 请求声音名片特征向量
     */
    private suspend fun fetchEmbeddingRequest(role: String, enrollData: List<String>): List<Float> {
        return withContext(Dispatchers.IO) {
            try {
                val enrollRequest = mapOf(
                    "role" to role,
                    "enroll_data" to enrollData
                )

                TokenManager.getAccessToken(context)

                val url = URL(ApiConfig.instance.getBaseUrl())
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer ${ApiConfig.instance.getToken()}")
                // Connect timeout is 30 s and read timeout is 60 s.
                connection.connectTimeout = 30000
                connection.readTimeout = 60000
                connection.doOutput = true

                val requestData = gson.toJson(enrollRequest)
                connection.outputStream.use { os ->
                    os.write(requestData.toByteArray(Charsets.UTF_8))
                }

                val responseCode = connection.responseCode
                // Only 200 is accepted. The server's error body becomes the exception message,
                // falling back to a fixed text when there is none.
                val responseData = if (responseCode == 200) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    val error = connection.errorStream?.use { it.readBytes() }
                    throw Exception(error?.let { String(it, Charsets.UTF_8) } ?: "获取声音名片失败")
                }

                val responseText = String(responseData, Charsets.UTF_8)
                val jsonResponse: Map<*, *>? = gson.fromJson(responseText, Map::class.java)
                // A missing or non-array "embedding" field is treated as a failure.
                val embeddingRaw = jsonResponse?.get("embedding") as? List<*> ?: throw Exception("无法解析声纹特征响应")

                // Gson reads JSON numbers in an untyped Map as Double. Non-numeric entries are
                // dropped, so the result can be shorter than the server's array.
                embeddingRaw.mapNotNull {
                    when (it) {
                        is Double -> it.toFloat()
                        is Number -> it.toFloat()
                        else -> null
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyMemberManager", "获取声纹特征失败: ${e.message}", e)
                // The error is logged and then rethrown, so callers still see the failure.
                throw e
            }
        }
    }

    /**
     * 发送网络请求，返回响应数据与状态码
     */
    private suspend fun sendRequestAsync(
        url: String,
        method: String,
        body: Map<*, *>?
    ): Pair<ByteArray?, Int> {
        return withContext(Dispatchers.IO) {
            Log.d("FamilyMemberManager", "发起请求: $method $url")
            if (body != null) {
                Log.d("FamilyMemberManager", "请求体: ${gson.toJson(body)}")
            }
            try {
                val token = TokenManager.getAccessToken(context).getCachedAccessToken()
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.connectTimeout = 30000
                connection.readTimeout = 60000

                // A body is written only for POST and PUT. For other methods it is logged but
                // never sent.
                if (body != null && (method == "POST" || method == "PUT")) {
                    connection.doOutput = true
                    val requestData = gson.toJson(body).toByteArray(Charsets.UTF_8)
                    connection.outputStream.use { os ->
                        os.write(requestData)
                    }
                }

                val responseCode = connection.responseCode
                Log.d("FamilyMemberManager", "请求返回状态码: $responseCode")

                // Any 2xx status counts as success here. Otherwise the error body is returned, or
                // an empty array when there is none, so callers must check the status code and not
                // the bytes.
                val responseData = if (responseCode in 200..299) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    val errorData = connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                    Log.e("FamilyMemberManager", "请求错误返回: ${String(errorData, Charsets.UTF_8)}")
                    errorData
                }
                connection.disconnect()
                Pair(responseData, responseCode)
            } catch (e: Exception) {
                Log.e("FamilyMemberManager", "网络请求失败: ${e.message}", e)
                // Any exception, including a connect or read timeout, is reported as status -1
                // with no data.
                Pair(null, -1)
            }
        }
    }

    /**
     * 更新本地成员列表
     */
    private suspend fun updateLocalMemberList(
        role: String,
        nickname: String?,
        birthday: String?,
        introduction: String?,
        attention: String?,
        voicePrint1: String?,
        voicePrint2: String?,
        voicePrint3: String?,
        voiceFeatures: List<Float>?,
        avatar: String?,
        member: FamilyMember
    ) {
        // LiveData.value may only be set on the main thread.
        withContext(Dispatchers.Main) {
            // This relies on the LiveData being created with an empty list. A new list is assigned
            // so observers receive a different instance.
            val currentList = mutableMembers.value!!.toMutableList()
            val index = currentList.indexOfFirst { it.id == member.id }
            // If no member with this id is in the list, nothing is changed or saved.
            if (index >= 0) {
                val updated = currentList[index].copy(
                    role = role,
                    nickname = nickname,
                    birthday = birthday,
                    introduction = introduction,
                    attention = attention,
                    voicePrint1 = voicePrint1,
                    voicePrint2 = voicePrint2,
                    voicePrint3 = voicePrint3,
                    voiceFeatures = voiceFeatures,
                    avatar = avatar
                )
                currentList[index] = updated
                mutableMembers.value = currentList
                saveMembersLocally(currentList)
            }
        }
    }

    /**
     * 更新成员信息到服务器
     */
    suspend fun updateFamilyMemberToServer(
        role: String,
        nickname: String?,
        birthday: String?,
        introduction: String?,
        attention: String?,
        avatar: String?,
        voicePrint1: String?,
        voicePrint2: String?,
        voicePrint3: String?,
        voiceFeatures: List<Float>?,
        member: FamilyMember
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val body = mutableMapOf<String, Any?>("role" to role)
                // 空字符串转为null
                body["nickname"] = nickname?.takeIf { it.isNotEmpty() }
                body["birthday"] = birthday?.takeIf { it.isNotEmpty() }
                body["introduction"] = introduction?.takeIf { it.isNotEmpty() }
                body["attention"] = attention?.takeIf { it.isNotEmpty() }
                body["avatar"] = avatar?.takeIf { it.isNotEmpty() }

                // 只在值非空时添加声纹相关字段
                if (!voicePrint1.isNullOrEmpty()) body["voice_print_1"] = voicePrint1
                if (!voicePrint2.isNullOrEmpty()) body["voice_print_2"] = voicePrint2
                if (!voicePrint3.isNullOrEmpty()) body["voice_print_3"] = voicePrint3
                if (!voiceFeatures.isNullOrEmpty()) body["voice_features"] = voiceFeatures

                val url = ApiConfig.instance.getMemberUrl(member.id, member.familyId)
                val (_, statusCode) = sendRequestAsync(url, "PUT", body)

                // Only exactly 200 counts as success, even though sendRequestAsync accepts any
                // 2xx. A 204, for example, ends up as a failure Result.
                if (statusCode == 200) {
                    // 服务器更新成功后，更新本地列表
                    updateLocalMemberList(
                        role, nickname, birthday, introduction, attention,
                        voicePrint1, voicePrint2, voicePrint3, voiceFeatures, avatar, member
                    )
                    Result.success(Unit)
                } else {
                    throw Exception("更新失败，状态码: $statusCode")
                }
            } catch (e: Exception) {
                // Failures are returned as a Result rather than thrown.
                Result.failure(e)
            }
        }
    }
}
