/*
 * Keeps the family member list in a StateFlow backed by SharedPreferences, and syncs it with the
 * server over HttpURLConnection. Every change to the list goes through saveMembersLocally, which
 * publishes the new list to observers and then writes it as JSON. Members created offline get
 * negative ids. They stay in the list through server reloads, and syncLocalMembersToServer later
 * swaps each one for the member the server returns. Network calls run on Dispatchers.IO, and the
 * local list edit after a server update runs on Dispatchers.Main.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import android.content.SharedPreferences
import app.push.PushManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlin.Result
import top.valvarex.timemachine.app.model.FamilySearchResponse
import top.valvarex.timemachine.app.model.FamilyMember
import java.net.HttpURLConnection
import java.net.URL

/**
 * Only one instance exists per process; it is obtained through getInstance and holds the
 * application context.
 */
class FamilyMemberManager private constructor(internal val context: Context) {

    companion object {
        @Volatile
        private var instance: FamilyMemberManager? = null

        fun getInstance(context: Context): FamilyMemberManager {
            // Double-checked locking: the synchronized block checks again, so two threads racing
            // on the first call still create only one manager.
            return instance ?: synchronized(this) {
                // applicationContext is stored so the singleton does not keep an Activity alive;
                // ApiConfig.init runs only when the instance is first built.
                instance ?: FamilyMemberManager(context.applicationContext).also {
                    ApiConfig.init(context)
                    instance = it
                }
            }
        }
    }

    internal val gson = Gson()

    internal val prefs: SharedPreferences = context.getSharedPreferences("FamilyMemberManager", Context.MODE_PRIVATE)
    internal val familyIdKey = "familyId"
    private val membersKey = "members"

    /**
     * Property initializers run in declaration order, and loadFamilyMembersFromLocal reads prefs,
     * gson and membersKey, so this line must stay below them.
     */
    internal val mutableMembers = MutableStateFlow<List<FamilyMember>>(loadFamilyMembersFromLocal())
    /** 家庭成员列表 */
    val membersFlow: StateFlow<List<FamilyMember>> = mutableMembers.asStateFlow()

    private val mutableLoading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = mutableLoading.asStateFlow()

    /**
     * The subclass captures the generic type List<FamilyMember> so Gson builds FamilyMember
     * objects rather than raw maps.
     */
    private class LoadFamilyMembersFromLocalType : TypeToken<List<FamilyMember>>()
    /**
     * 请求声音名片特征向量
     */
    private suspend fun fetchEmbeddingRequest(role: String, enrollData: List<String>): List<Float> {
        // Unlike sendRequestAsync, this method throws on any failure instead of returning a status
        // code, so callers must catch.
        return withContext(Dispatchers.IO) {
            try {
                val enrollRequest = mapOf(
                    "role" to role,
                    "enroll_data" to enrollData
                )

                val token = TokenManager.getInstance(context).getValidAccessToken()

                // Only HTTP 200 is accepted; any other code throws with the server's error body as
                // the message, or a fixed text if there is no body.
                val url = URL(ApiConfig.getBaseUrl() + ApiConfig.PATH_VOICE_PRINT)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.connectTimeout = 30000
                connection.readTimeout = 60000
                connection.doOutput = true

                val requestData = gson.toJson(enrollRequest)
                connection.outputStream.use { os ->
                    os.write(requestData.toByteArray(Charsets.UTF_8))
                }

                val responseCode = connection.responseCode
                val responseData = if (responseCode == 200) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    val error = connection.errorStream?.use { it.readBytes() }
                    throw Exception(error?.let { String(it, Charsets.UTF_8) } ?: "获取声音名片失败")
                }

                val responseText = String(responseData, Charsets.UTF_8)
                // The response is parsed as an untyped Map, so Gson turns the JSON numbers in
                // "embedding" into Double values.
                val jsonResponse: Map<*, *>? = gson.fromJson(responseText, Map::class.java)
                val embeddingRaw = jsonResponse?.get("embedding") as? List<*> ?: throw Exception("无法解析声纹特征响应")

                // Non-numeric entries are dropped rather than failing, so [0.25, "x", 2] gives
                // [0.25f, 2.0f].
                embeddingRaw.mapNotNull {
                    when (it) {
                        is Double -> it.toFloat()
                        is Number -> it.toFloat()
                        else -> null
                    }
                }
            } catch (e: Exception) {
                Log.e("FamilyMemberManager", "获取声纹特征失败: ${e.message}", e)
                // The exception is logged and rethrown unchanged so the caller decides how to
                // recover.
                throw e
            }
        }
    }

    /**
     * 发送网络请求，返回响应数据与状态码
     */
    internal suspend fun sendRequestAsync(
        url: String,
        method: String,
        body: Map<*, *>?
    ): Pair<ByteArray?, Int> {
        // This method never throws for I/O errors: a failed connection returns (null, -1), and an
        // HTTP error returns its error body (possibly empty) with the real status code.
        return withContext(Dispatchers.IO) {
            Log.d("FamilyMemberManager", "发起请求: $method $url")
            if (body != null) {
                Log.d("FamilyMemberManager", "请求体: ${gson.toJson(body)}")
            }
            var connection: HttpURLConnection? = null
            try {
                val token = TokenManager.getInstance(context).getCachedAccessToken()
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.connectTimeout = 30000
                connection.readTimeout = 60000

                // A body passed with GET or DELETE is logged but not sent, because only POST and
                // PUT open the output stream.
                if (body != null && (method == "POST" || method == "PUT")) {
                    connection.doOutput = true
                    val requestData = gson.toJson(body).toByteArray(Charsets.UTF_8)
                    connection.outputStream.use { os ->
                        os.write(requestData)
                    }
                }

                val responseCode = connection.responseCode
                Log.d("FamilyMemberManager", "请求返回状态码: $responseCode")

                // Any 2xx counts as success here, but the callers in this class compare the status
                // to exactly 200.
                val responseData = if (responseCode in 200..299) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    val errorData = connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                    Log.e("FamilyMemberManager", "请求错误返回: ${String(errorData, Charsets.UTF_8)}")
                    errorData
                }
                Pair(responseData, responseCode)
            } catch (e: Exception) {
                Log.e("FamilyMemberManager", "网络请求失败: ${e.message}", e)
                Pair(null, -1)
            } finally {
                // Runs on success, error and exception alike, so the connection is always
                // released.
                connection?.disconnect()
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
        // The list is edited on the main thread. If the member's id is no longer in the list,
        // nothing is changed or saved.
        withContext(Dispatchers.Main) {
            // A new list is assigned so observers receive a different instance.
            val currentList = mutableMembers.value.toMutableList()
            val index = currentList.indexOfFirst { it.id == member.id }
            if (index >= 0) {
                // Every field takes the argument as given, including null, even where the request
                // body left that field out.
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
                // Text fields go in with empty strings turned to null, while voice fields are
                // added only when non-empty, so an empty voice print never clears one on the
                // server.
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

                val url = ApiConfig.getMemberUrl(member.id, member.familyId)
                // The response body is ignored; only the status code decides the outcome.
                val (_, statusCode) = sendRequestAsync(url, "PUT", body)

                // A network failure reaches here as -1, so the failure message reads "状态码: -1".
                if (statusCode == 200) {
                    // 服务器更新成功后，更新本地列表
                    updateLocalMemberList(
                        role, nickname, birthday, introduction, attention,
                        voicePrint1, voicePrint2, voicePrint3, voiceFeatures, avatar, member
                    )
                    Result.success(Unit)
                } else {
                    // Thrown inside the try so it ends up as Result.failure rather than escaping
                    // the coroutine.
                    throw Exception("更新失败，状态码: $statusCode")
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 从本地读取成员列表
     */
    private fun loadFamilyMembersFromLocal(): List<FamilyMember> {
        // A missing key, unreadable JSON, or a JSON null all give an empty list, so startup never
        // fails on bad stored data.
        val json = prefs.getString(membersKey, null) ?: return emptyList()
        return try {
            gson.fromJson<List<FamilyMember>>(json, LoadFamilyMembersFromLocalType().type) ?: emptyList()
        } catch (e: Exception) {
            Log.e("FamilyMemberManager", "读取本地成员失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 保存成员列表到本地并更新成员流
     */
    fun saveMembersLocally(members: List<FamilyMember>) {
        // Observers see the new list at once; apply() writes the JSON to disk in the background.
        mutableMembers.value = members
        prefs.edit().putString(membersKey, gson.toJson(members)).apply()
    }

    /** 当前家庭 ID，没有家庭时为 -1 */
    fun getCurrentFamilyId(): Int = prefs.getInt(familyIdKey, -1)

    /** 成员的知识库 ID 列表 */
    fun getDatasetIds(): List<String> = mutableMembers.value.mapNotNull { it.datasetId?.takeIf { id -> id.isNotEmpty() } }.distinct()

    /**
     * 从服务器加载家庭成员；服务器上没有家庭时保留本地列表
     */
    suspend fun loadFamilyMembersFromServer() {
        // The loading flag is cleared in finally, so early returns and exceptions also end the
        // loading state.
        mutableLoading.value = true
        try {
            val (bytes, statusCode) = withContext(
                Dispatchers.IO,
                LoadFamilyMembersCoroutine(this, StringBuilder(ApiConfig.familySearchUrl()))
            )
            // On a failed request the local list and family id stay as they are.
            if (statusCode != 200 || bytes == null) {
                Log.e("FamilyMemberManager", "加载家庭成员失败，状态码: $statusCode")
                return
            }
            val response: FamilySearchResponse? = gson.fromJson(String(bytes, Charsets.UTF_8), FamilySearchResponseTypeToken().type)
            // Only the first family in the response is used; with no family the method returns and
            // keeps the local list.
            val family = response?.data?.firstOrNull() ?: return
            prefs.edit().putInt(familyIdKey, family.familyId).apply()
            // 未同步到服务器的本地成员（负数 id）保留在列表末尾
            saveMembersLocally(family.members + mutableMembers.value.filter { it.id < 0 })
        } catch (e: Exception) {
            Log.e("FamilyMemberManager", "加载家庭成员异常: ${e.message}", e)
        } finally {
            mutableLoading.value = false
        }
    }

    /**
     * 按当前用户与家庭重新绑定推送账号和家庭标签
     */
    fun refreshPushTag() {
        // Does nothing when no user info is cached; without a family the id passed is -1.
        val userInfo = TokenManager.getInstance(context).userInfo ?: return
        PushManager.bindAccountSafely(context, userInfo.id.toString(), getCurrentFamilyId())
    }

    /**
     * 删除成员：本地待同步成员只从本地移除，其余先在服务器删除
     */
    suspend fun deleteMember(member: FamilyMember) {
        try {
            // Negative ids were never on the server, so they skip the request and are only removed
            // locally.
            if (member.id >= 0) {
                val (_, statusCode) = sendRequestAsync(ApiConfig.getMemberUrl(member.id, member.familyId), "DELETE", null)
                // Any status other than 200 shows the failure toast and returns with the list
                // unchanged.
                if (statusCode != 200) {
                    withContext(Dispatchers.Main) { showDeleteFailureToast() }
                    return
                }
            }
            // Filtering by id removes every entry with that id.
            saveMembersLocally(mutableMembers.value.filter { it.id != member.id })
            withContext(Dispatchers.Main) { showDeleteSuccessToast() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showDeleteErrorToast(e) }
        }
    }

    /**
     * 新建一个只在本地的待同步成员（负数 id）
     */
    fun createLocalPendingMember(
        role: String,
        nickname: String? = null,
        birthday: String? = null,
        remark: String? = null,
        tags: String? = null
    ): FamilyMember {
        val current = mutableMembers.value
        // The new id is one below the smallest id so far, and never above -1. An empty list gives
        // -1, ids [4, -1, -3] give -4, and ids [2, 7] give -1.
        val id = minOf(current.minOfOrNull { it.id } ?: 0, 0) - 1
        // remark is stored as introduction and tags as attention; familyId is -1 when there is no
        // family yet.
        val member = FamilyMember(
            role = role,
            nickname = nickname,
            birthday = birthday,
            introduction = remark,
            attention = tags,
            id = id,
            familyId = getCurrentFamilyId()
        )
        saveMembersLocally(current + member)
        return member
    }

    /**
     * 把本地待同步成员提交到服务器：没有家庭时第一个成员创建家庭。
     * 录有声纹（已上传的 URL）的成员先取声纹特征，取不到时不带特征提交。
     * @return (是否全部成功, 失败的成员数)
     */
    suspend fun syncLocalMembersToServer(): Pair<Boolean, Int> {
        // Takes a snapshot of the pending members, so members added during the loop are left for a
        // later call.
        val pending = mutableMembers.value.filter { it.id < 0 }
        var failed = 0
        for (local in pending) {
            val samples = listOfNotNull(local.voicePrint1, local.voicePrint2, local.voicePrint3).filter { it.isNotEmpty() }
            // The speaker label is "role_nickname", or just role when the nickname is null or
            // empty, matching the format isChildSpeaker splits.
            val speaker = if (!local.nickname.isNullOrEmpty()) "${local.role}_${local.nickname}" else local.role
            // If fetching the embedding throws, the member keeps its stored voiceFeatures and the
            // sync goes on.
            val member = if (samples.isEmpty()) local else local.copy(
                voiceFeatures = runCatching { fetchEmbeddingRequest(speaker, samples) }.getOrElse { local.voiceFeatures }
            )
            // The family id is read again for each member, so the create-family path is taken only
            // while no positive id is stored.
            val created = if (getCurrentFamilyId() <= 0) {
                createFamilyExtrasCoroutine(
                    member.role, member.nickname, member.birthday, member.introduction, member.attention,
                    member.voicePrint1, member.voicePrint2, member.voicePrint3, member.voiceFeatures
                )
            } else {
                addFamilyMemberCoroutine(memberParams(member))
            }
            // A null result counts as a failure; that member stays in the list with its negative
            // id and is tried again on the next call.
            if (created == null) {
                failed++
            } else {
                // Removes both the pending entry and any entry already holding the new server id,
                // so the created member appears once, at the end.
                saveMembersLocally(mutableMembers.value.filter { it.id != member.id && it.id != created.id } + created)
            }
        }
        // With nothing pending the result is (true, 0).
        return Pair(failed == 0, failed)
    }

    /** 成员的非空字段组成的请求体 */
    private fun memberParams(member: FamilyMember): Map<String, Any> {
        // Unlike updateFamilyMemberToServer, this leaves out every empty field instead of sending
        // null, and role is always present.
        val params = mutableMapOf<String, Any>("role" to member.role)
        member.nickname?.takeIf { it.isNotEmpty() }?.let { params["nickname"] = it }
        member.birthday?.takeIf { it.isNotEmpty() }?.let { params["birthday"] = it }
        member.introduction?.takeIf { it.isNotEmpty() }?.let { params["introduction"] = it }
        member.attention?.takeIf { it.isNotEmpty() }?.let { params["attention"] = it }
        member.avatar?.takeIf { it.isNotEmpty() }?.let { params["avatar"] = it }
        member.voicePrint1?.takeIf { it.isNotEmpty() }?.let { params["voice_print_1"] = it }
        member.voicePrint2?.takeIf { it.isNotEmpty() }?.let { params["voice_print_2"] = it }
        member.voicePrint3?.takeIf { it.isNotEmpty() }?.let { params["voice_print_3"] = it }
        member.voiceFeatures?.takeIf { it.isNotEmpty() }?.let { params["voice_features"] = it }
        return params
    }

    /**
     * 清除本地成员与家庭缓存
     */
    fun clearCache() {
        // Removes the stored family id as well, so getCurrentFamilyId returns -1 afterwards.
        prefs.edit().remove(membersKey).remove(familyIdKey).apply()
        mutableMembers.value = emptyList()
    }

    /** 当前登录用户对应的成员 id，没有时为 -1 */
    fun getSelectedMemberId(): Int {
        val userId = TokenManager.getInstance(context).userId
        // Returns the first member linked to the logged-in user.
        return mutableMembers.value.firstOrNull { it.userId == userId }?.id ?: -1
    }

    /**
     * 说话人是否为孩子：说话人为“角色_昵称”或昵称，按匹配到的成员角色判断
     */
    fun isChildSpeaker(speaker: String): Boolean {
        // Only the text before the first "_" is used, so "爸爸_小明" gives "爸爸" and a bare nickname
        // stays whole.
        val rolePart = speaker.split("_")[0]
        // The part may match a member's role or nickname. The matched member's role is used, and
        // if nothing matches, the part itself is used as the role.
        val role = mutableMembers.value.find { it.role == rolePart || it.nickname == rolePart }?.role ?: rolePart
        // A substring check, so a speaker "小明" whose member has role "儿子" counts as a child.
        return role.contains("宝宝") || role.contains("孩子") || role.contains("儿子") || role.contains("女儿")
    }

    /**
     * 下一次录制要写入的声纹槽位：先用空槽位，否则覆盖最早录制的
     */
    fun getOldestVoicePrintKey(member: FamilyMember): String {
        val slots = listOf(
            "voice_print_1" to member.voicePrint1,
            "voice_print_2" to member.voicePrint2,
            "voice_print_3" to member.voicePrint3
        )
        // Empty slots are filled in order 1, 2, 3 before any recorded slot is overwritten.
        slots.firstOrNull { it.second.isNullOrEmpty() }?.let { return it.first }
        // 声纹文件名为 voice_<毫秒时间戳>.m4a
        val regex = Regex("voice_(\\d+)")
        // All three values are non-empty at this point. Names without a timestamp sort as
        // Long.MAX_VALUE and are replaced last, and ties go to the lower slot. For voice_1700.m4a,
        // voice_1500.m4a and voice_1600.m4a the result is voice_print_2.
        return slots.minByOrNull { regex.find(it.second!!)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE }!!.first
    }

    /**
     * 上传声纹样本，返回声纹特征
     */
    suspend fun uploadVoicePrints(userId: String, samples: List<String>): List<String> =
        fetchEmbeddingRequest(userId, samples).map { it.toString() }

    /**
     * 更新成员（表单字段：relation 为角色，tag 为介绍，tags 为关注点）
     */
    suspend fun updateFamilyMember(
        member: FamilyMember,
        nickname: String?,
        tag: String?,
        birthday: String?,
        relation: String?,
        tags: String?,
        avatar: String?,
        voicePrint1: String?,
        voicePrint2: String?,
        voicePrint3: String?,
        voiceFeatures: List<String>?
    ): Result<Unit> = updateFamilyMemberToServer(
        relation ?: member.role, nickname, birthday, tag, tags, avatar,
        voicePrint1, voicePrint2, voicePrint3, voiceFeatures?.mapNotNull { it.toFloatOrNull() }, member
    )

    /**
     * 新增成员（表单字段同 [updateFamilyMember]）；没有家庭时创建家庭
     */
    suspend fun createNewFamilyMemberWithExtras(
        name: String?,
        tag: String?,
        birthday: String?,
        relation: String?,
        tags: String?,
        voicePrint1: String?,
        voicePrint2: String?,
        voicePrint3: String?,
        voiceFeatures: List<String>?
    ): FamilyMember? {
        // Unparseable feature strings are dropped, so ["0.1", "x"] gives [0.1f].
        val features = voiceFeatures?.mapNotNull { it.toFloatOrNull() }
        if (getCurrentFamilyId() <= 0) {
            // With no family, the create-family result is returned and the list is not changed
            // here.
            return createFamilyExtrasCoroutine(relation ?: "", name, birthday, tag, tags, voicePrint1, voicePrint2, voicePrint3, features)
        }
        // id 0 is a placeholder that memberParams leaves out; a null relation becomes an empty
        // role.
        val member = FamilyMember(
            role = relation ?: "", nickname = name, birthday = birthday, introduction = tag, attention = tags,
            voicePrint1 = voicePrint1, voicePrint2 = voicePrint2, voicePrint3 = voicePrint3, voiceFeatures = features,
            id = 0, familyId = getCurrentFamilyId()
        )
        // On failure this returns null and the local list is unchanged; on success the server's
        // member is appended.
        val created = addFamilyMemberCoroutine(memberParams(member)) ?: return null
        saveMembersLocally(mutableMembers.value + created)
        return created
    }
}
