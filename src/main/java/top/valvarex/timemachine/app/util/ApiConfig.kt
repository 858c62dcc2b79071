package top.valvarex.timemachine.app.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.AuthResponse
import top.valvarex.timemachine.app.model.CalendarResponse
import top.valvarex.timemachine.app.model.DailyAnalysisResponse
import top.valvarex.timemachine.app.model.UserInfo

/**
 * 后端接口配置：基础地址来自资源 api_base_url，所有接口路径都在这里命名一次。
 * 每个请求都带 `Authorization: Bearer <token>`。
 */
object ApiConfig {
    // 接口路径（相对于 api_base_url）
    const val PATH_AUTH_SMS_CODE = "/auth/sms_code"
    const val PATH_AUTH_LOGIN = "/auth/login"
    const val PATH_AUTH_REFRESH = "/auth/refresh"
    const val PATH_USER_INFO = "/user/info"
    const val PATH_USER_AVATAR = "/user/avatar"
    const val PATH_FAMILY = "/family"
    const val PATH_FAMILY_SEARCH = "/family/search"
    const val PATH_FAMILY_MEMBERS = "/family/members"
    const val PATH_VOICE_PRINT = "/" // 声纹特征：直接 POST 到基础地址
    const val PATH_CLASSIFY_BY_ID = "/classify/id"
    const val PATH_CLASSIFY_DETAILS = "/classify/details"
    const val PATH_GENERATION = "/chat/generate"
    const val PATH_DAILY_ANALYSIS = "/daily_analysis"
    const val PATH_RESULTS = "/results"
    const val PATH_WELCOME = "/GenerateWelcomeMessage"
    const val PATH_ASR_CHECK_START_TIMES = "/asr/check_start_times" // POST {user_id, start_times}: 哪些录音已有记录
    const val PATH_ASR_RECOGNIZE = "/asr/recognize" // POST {user_id, start_time, object_key, format}: 识别已上传的录音并生成记录
    const val PATH_CLASSIFY_LIST = "/classify" // GET ?user_id=&start=&end=&page=&page_size=: 记录列表（ASRClassifyResponse，按开始时间倒序）

    enum class ApiEndpoint(val path: String) {
        ASR_DAILY("/calendar/asr_daily")
    }

    /** 生成（大模型）接口配置 */
    class GenerationConfig(private val url: String) {
        fun getUrl(): String = url
    }

    private val gson = Gson()

    @Volatile
    private var appContext: Context? = null

    /** 保存应用上下文，用于读取资源中的配置；应用启动时调用 */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun requireContext(): Context =
        appContext ?: throw IllegalStateException("ApiConfig 未初始化")

    fun getBaseUrl(): String = requireContext().getString(R.string.api_base_url).trimEnd('/')

    fun getAppKey(): String = requireContext().getString(R.string.push_app_key)

    fun getShareIdKey(): String = requireContext().getString(R.string.share_id_key)

    fun getGenerationConfig(): GenerationConfig = GenerationConfig(getBaseUrl() + PATH_GENERATION)

    fun getClassifyDetailsUrl(): String = getBaseUrl() + PATH_CLASSIFY_DETAILS

    fun getMemberUrl(id: Int, familyId: Int): String = "${getBaseUrl()}$PATH_FAMILY/$familyId/members/$id"

    fun addMemberUrl(): String = getBaseUrl() + PATH_FAMILY_MEMBERS

    fun createFamilyUrl(): String = getBaseUrl() + PATH_FAMILY

    fun familySearchUrl(): String = getBaseUrl() + PATH_FAMILY_SEARCH

    /**
     * 发送请求，返回响应体与状态码；非 2xx 时返回错误体，连接失败时抛出异常
     */
    private suspend fun send(url: String, method: String, body: String?, token: String?): Pair<ByteArray, Int> =
        withContext(Dispatchers.IO) {
            Log.d("ApiConfig", "发起请求: $method $url")
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
                connection.connectTimeout = 30000
                connection.readTimeout = 60000
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                val bytes = if (code in 200..299) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
                }
                Pair(bytes, code)
            } finally {
                connection.disconnect()
            }
        }

    private fun errorMessage(bytes: ByteArray, code: Int): String {
        val text = String(bytes, Charsets.UTF_8)
        val message = try {
            gson.fromJson(text, Map::class.java)?.get("message") as? String
        } catch (e: Exception) {
            null
        }
        return message ?: "请求失败，状态码: $code"
    }

    /**
     * 带当前用户令牌发送请求，返回响应体与状态码
     */
    suspend fun fetchBytes(url: String, method: String, body: String? = null, context: Context): Pair<ByteArray, Int> {
        init(context)
        val token = TokenManager.getInstance(context).getValidAccessToken()
        return send(url, method, body, token)
    }

    /**
     * 读取音频转写文本；地址为空或请求失败时返回 null
     */
    suspend fun requestAudioText(url: String?, context: Context): String? {
        if (url.isNullOrEmpty()) return null
        val (bytes, code) = fetchBytes(url, "GET", context = context)
        return if (code == 200) String(bytes, Charsets.UTF_8) else null
    }

    /**
     * 使用 refresh token 换取新的令牌
     */
    suspend fun refreshToken(refreshToken: String, context: Context): AuthResponse {
        init(context)
        val body = gson.toJson(mapOf("refresh_token" to refreshToken))
        val (bytes, code) = send(getBaseUrl() + PATH_AUTH_REFRESH, "POST", body, refreshToken)
        if (code != 200) throw Exception(errorMessage(bytes, code))
        val type = object : TypeToken<APIResponse<AuthResponse>>() {}.type
        val response: APIResponse<AuthResponse>? = gson.fromJson(String(bytes, Charsets.UTF_8), type)
        return response?.data ?: throw Exception("刷新令牌响应为空")
    }

    /**
     * 获取当前用户信息
     */
    suspend fun fetchUserInfo(token: String): Result {
        return try {
            val (bytes, code) = send(getBaseUrl() + PATH_USER_INFO, "GET", null, token)
            if (code != 200) return Result.Failure(errorMessage(bytes, code))
            val type = object : TypeToken<APIResponse<UserInfo>>() {}.type
            val response: APIResponse<UserInfo>? = gson.fromJson(String(bytes, Charsets.UTF_8), type)
            val userInfo = response?.data ?: return Result.Failure("用户信息为空")
            Result.Success(userInfo)
        } catch (e: Exception) {
            Result.Failure(e.message ?: "获取用户信息失败")
        }
    }

    /**
     * 上传头像地址
     */
    suspend fun uploadAvatar(body: Map<String, String>, token: String): Result {
        return try {
            val (bytes, code) = send(getBaseUrl() + PATH_USER_AVATAR, "PUT", gson.toJson(body), token)
            if (code == 200) Result.Success(String(bytes, Charsets.UTF_8)) else Result.Failure(errorMessage(bytes, code))
        } catch (e: Exception) {
            Result.Failure(e.message ?: "上传头像失败")
        }
    }

    /**
     * 更新记录（ASRClassify）的部分字段
     */
    suspend fun updateASRClassifyFieldsAsync(id: Int, fields: Map<String, Any?>, context: Context): Result {
        return try {
            val (bytes, code) = fetchBytes("${getBaseUrl()}$PATH_CLASSIFY_BY_ID/$id", "PUT", gson.toJson(fields), context)
            if (code == 200) Result.Success(String(bytes, Charsets.UTF_8)) else Result.Failure(errorMessage(bytes, code))
        } catch (e: Exception) {
            Result.Failure(e.message ?: "更新失败")
        }
    }

    /**
     * 获取日历中有数据的日期
     */
    suspend fun fetchCalendar(endpoint: ApiEndpoint, familyId: Int, context: Context): CalendarResponse {
        val (bytes, code) = fetchBytes("${getBaseUrl()}${endpoint.path}?family_id=$familyId", "GET", context = context)
        if (code != 200) throw Exception(errorMessage(bytes, code))
        return gson.fromJson(String(bytes, Charsets.UTF_8), CalendarResponse::class.java)
    }

    /**
     * 获取每日分析；date 为空时取最新一天
     */
    suspend fun fetchDailyAnalysis(context: Context, date: String? = null): DailyAnalysisResponse {
        val query = date?.let { "?date=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val (bytes, code) = fetchBytes(getBaseUrl() + PATH_DAILY_ANALYSIS + query, "GET", context = context)
        if (code != 200) throw Exception(errorMessage(bytes, code))
        return gson.fromJson(String(bytes, Charsets.UTF_8), DailyAnalysisResponse::class.java)
    }

    // 个人资料（profile）
    const val PATH_USER_PROFILE = "/user/profile" // PUT {username?, keywords?}: 修改当前用户
    const val PATH_USER_ACCOUNT = "/user/account" // DELETE: 注销当前账户
    const val PATH_APP_VERSION = "/app/version" // GET: 最新版本信息（AppVersionInfo）

    // 登录（login）
    /** 向手机号发送短信验证码 */
    suspend fun requestSmsCode(phone: String) {
        val (bytes, code) = send(getBaseUrl() + PATH_AUTH_SMS_CODE, "POST", gson.toJson(mapOf("phone" to phone)), null)
        if (code != 200) throw Exception(errorMessage(bytes, code))
    }

    /** 手机号 + 短信验证码登录，返回令牌 */
    suspend fun login(phone: String, smsCode: String): AuthResponse {
        val body = gson.toJson(mapOf("phone" to phone, "code" to smsCode))
        val (bytes, code) = send(getBaseUrl() + PATH_AUTH_LOGIN, "POST", body, null)
        if (code != 200) throw Exception(errorMessage(bytes, code))
        val type = object : TypeToken<APIResponse<AuthResponse>>() {}.type
        val response: APIResponse<AuthResponse>? = gson.fromJson(String(bytes, Charsets.UTF_8), type)
        return response?.data ?: throw Exception("登录响应为空")
    }
}
