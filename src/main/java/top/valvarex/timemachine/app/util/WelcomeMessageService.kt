/*
 * Produces a welcome text for families with children and decides when a welcome bubble is shown,
 * once per app version. checkWelcomeTrigger compares the installed version code with the one
 * stored in preferences and, when the app is newer and a child member exists, sets bubbleVisible
 * and records that version. getWelcomeMessage returns the cached result when present; otherwise it
 * builds child profiles from the family members, posts them to the welcome endpoint on the IO
 * dispatcher, stores any recommended questions and caches the text. All state lives in one
 * SharedPreferences file, which clearWelcomeCache empties while hiding the bubble.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import top.valvarex.timemachine.app.model.ChildInfoForAPI
import top.valvarex.timemachine.app.model.WelcomeMessageData
import top.valvarex.timemachine.app.model.WelcomeRequest
import top.valvarex.timemachine.app.model.WelcomeResult

object WelcomeMessageService {

    private const val PREF_NAME = "WelcomeMessagePrefs"
    private const val KEY_CACHED_RESULT = "cached_welcome_result"
    private const val KEY_LAST_VERSION_CODE = "last_shown_version_code"
    private const val KEY_RECOMMENDED_QUESTIONS = "recommended_questions"

    private val gson: Gson = Gson()

    /**
     * One client is shared by every request, with 60-second connect, read and write timeouts.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Only this object writes the bubble state; other code observes it through the read-only
     * bubbleVisible.
     */
    private val mutableBubbleVisible = MutableStateFlow(false)
    val bubbleVisible: StateFlow<Boolean> = mutableBubbleVisible.asStateFlow()

    /**
     * Returns 3 when the birthday is missing or cannot be parsed, and never less than 1.
     */
    private fun calculateAge(birthday: String?): Int {
        if (birthday.isNullOrEmpty()) return 3
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val birthDate: Date = formatter.parse(birthday) ?: return 3

            val birthCal = Calendar.getInstance().apply { time = birthDate }
            val today = Calendar.getInstance()

            // The month is zero-based, so month*100+day orders dates within a year: someone born
            // on June 15 gives 515, and on March 1 four years later the key is 201, so 4 becomes
            // 3.
            var age = today[Calendar.YEAR] - birthCal[Calendar.YEAR]
            // Month and day are compared, since a leap year shifts the day of year after February.
            if (today[Calendar.MONTH] * 100 + today[Calendar.DAY_OF_MONTH] <
                birthCal[Calendar.MONTH] * 100 + birthCal[Calendar.DAY_OF_MONTH]
            ) {
                age--
            }
            // A child under one year, whose age comes out as 0, is reported as 1.
            if (age < 1) 1 else age
        } catch (error: Exception) {
            3
        }
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun loadCachedWelcomeResult(context: Context): WelcomeResult? {
        val prefs = getPreferences(context)
        val savedJson = prefs.getString(KEY_CACHED_RESULT, null) ?: return null
        return try {
            val result = gson.fromJson(savedJson, WelcomeResult::class.java)
            // A stored result without welcomeText counts as absent, so getWelcomeMessage fetches
            // again.
            if (result?.welcomeText == null) null else result
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error loading cached welcome result", error)
            null
        }
    }

    private fun saveCachedWelcomeResult(context: Context, result: WelcomeResult) {
        try {
            val json = gson.toJson(result)
            getPreferences(context).edit().putString(KEY_CACHED_RESULT, json).apply()
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error saving cached welcome result", error)
        }
    }

    fun checkWelcomeTrigger(context: Context) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = packageInfo.longVersionCode
            // The default of -1 lets the first check on any install pass.
            val lastVersionCode = getPreferences(context).getLong(KEY_LAST_VERSION_CODE, -1L)

            // An equal or lower version code, including after a downgrade, skips the bubble.
            if (versionCode <= lastVersionCode) {
                Log.d("WelcomeMessageService", "Welcome bubble already shown for version $versionCode")
                return
            }

            // Only the members already loaded are seen; if none are yet, no version is stored, so
            // a later call can still show the bubble.
            val members = FamilyMemberManager.getInstance(context).membersFlow.value
            // The same role words are used in getWelcomeMessage, so the two lists must change
            // together.
            val hasChildren = members.any {
                it.role.contains("宝宝") || it.role.contains("孩子") ||
                    it.role.contains("儿子") || it.role.contains("女儿")
            }

            if (hasChildren) {
                Log.d("WelcomeMessageService", "Trigger welcome bubble for version $versionCode")
                mutableBubbleVisible.value = true
                // Stored so that later launches of the same version skip the bubble.
                getPreferences(context).edit().putLong(KEY_LAST_VERSION_CODE, versionCode).apply()
            } else {
                Log.d("WelcomeMessageService", "No children found, skip welcome bubble")
            }
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error checking trigger", error)
        }
    }

    fun clearWelcomeCache(context: Context) {
        try {
            // Clearing also removes the stored version code and recommended questions, so the next
            // check can show the bubble again.
            getPreferences(context).edit().clear().apply()
            mutableBubbleVisible.value = false
            Log.d("WelcomeMessageService", "Cleared welcome message cache")
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error clearing welcome message cache", error)
        }
    }

    /**
     * The cache is read on the caller's thread before switching to IO; a network or API failure is
     * rethrown to the caller.
     */
    suspend fun getWelcomeMessage(context: Context): WelcomeResult {
        val cached = loadCachedWelcomeResult(context)
        if (cached != null) {
            Log.d("WelcomeMessageService", "Using cached welcome message")
            return cached
        }

        return withContext(Dispatchers.IO) {
            val members = FamilyMemberManager.getInstance(context).membersFlow.value.filter {
                it.role.contains("宝宝") || it.role.contains("孩子") ||
                    it.role.contains("儿子") || it.role.contains("女儿")
            }

            // Gender is male only for roles containing 儿子 or 男, so 宝宝 and 孩子 are sent as female;
            // the name falls back to the role when there is no nickname.
            val childrenInfo = members.map { member ->
                ChildInfoForAPI(
                    age = calculateAge(member.birthday),
                    attention = member.attention?.takeIf { it.isNotEmpty() },
                    description = member.introduction?.takeIf { it.isNotEmpty() },
                    gender = if (member.role.contains("儿子") || member.role.contains("男")) "男" else "女",
                    name = member.nickname ?: member.role
                )
            }

            if (childrenInfo.isEmpty()) {
                Log.w("WelcomeMessageService", "No children info found")
                // This empty result is not cached, so each later call checks the members again.
                return@withContext WelcomeResult(welcomeText = "")
            }

            val welcomeRequest = WelcomeRequest(childrenInfo)
            val requestBody = gson.toJson(welcomeRequest)
            Log.d("WelcomeMessageService", "Request body: $requestBody")

            val endpoint = ApiConfig.getBaseUrl() + ApiConfig.PATH_WELCOME
            Log.d("WelcomeMessageService", "Fetching welcome message from: $endpoint")

            val tokenManager = TokenManager.getInstance(context)
            // If no token can be had, the empty string makes the request go out without an
            // Authorization header.
            val accessToken = try {
                tokenManager.getValidAccessToken()
            } catch (error: Exception) {
                Log.e("WelcomeMessageService", "Failed to get access token", error)
                ""
            }

            val httpRequest = Request.Builder()
                .url(endpoint)
                .post(requestBody.toRequestBody("application/json".toMediaType()))
                .apply {
                    if (accessToken.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $accessToken")
                    }
                }
                .build()

            try {
                // execute blocks the thread until the response arrives, which is why this runs on
                // Dispatchers.IO.
                val response = httpClient.newCall(httpRequest).execute()
                val responseBody = response.body?.string()

                // A non-2xx status or a missing body both throw, and the catch below logs and
                // rethrows.
                if (!response.isSuccessful || responseBody == null) {
                    Log.e("WelcomeMessageService", "Request failed: code=${response.code}, body=$responseBody")
                    throw Exception("Request failed with code ${response.code}")
                }

                Log.d("WelcomeMessageService", "Response body: $responseBody")

                val rootObject = JsonParser.parseString(responseBody).asJsonObject
                // The body's own code must be 200 as well as the HTTP status; a missing code field
                // throws and is rethrown like other failures.
                val code = rootObject.get("code").asInt
                if (code != 200) {
                    throw Exception("API returned error code: $code")
                }

                // The "data" field may be an object or a JSON-encoded string
                val dataElement = rootObject.get("data")
                // A missing data field throws on the null element, and any other shape, such as a
                // number or an array, becomes the parse failure below.
                val welcomeData = when {
                    dataElement.isJsonObject -> gson.fromJson(dataElement, WelcomeMessageData::class.java)
                    dataElement.isJsonPrimitive && dataElement.asJsonPrimitive.isString ->
                        gson.fromJson(dataElement.asString, WelcomeMessageData::class.java)
                    else -> null
                } ?: throw Exception("Failed to parse data field")

                val questions = welcomeData.recommended_questions
                // Only a non-empty list replaces the stored questions; otherwise the earlier ones
                // remain.
                if (questions != null && questions.isNotEmpty()) {
                    saveRecommendedQuestions(context, questions)
                }

                // A missing welcome_text is cached as an empty string, and since that is not null,
                // later calls return it without fetching again.
                val result = WelcomeResult(welcomeText = welcomeData.welcome_text ?: "")
                saveCachedWelcomeResult(context, result)
                return@withContext result
            } catch (error: Exception) {
                Log.e("WelcomeMessageService", "Error fetching welcome message", error)
                throw error
            }
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be read.
     */
    fun loadRecommendedQuestions(context: Context): List<String>? {
        val prefs = getPreferences(context)
        val savedJson = prefs.getString(KEY_RECOMMENDED_QUESTIONS, null) ?: return null
        return try {
            // The anonymous subclass keeps the List<String> type argument, which Gson needs to
            // build a typed list.
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            gson.fromJson(savedJson, type)
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error loading recommended questions", error)
            null
        }
    }

    /**
     * Each save replaces the whole stored list.
     */
    fun saveRecommendedQuestions(context: Context, questions: List<String>) {
        try {
            val json = gson.toJson(questions)
            getPreferences(context).edit().putString(KEY_RECOMMENDED_QUESTIONS, json).apply()
        } catch (error: Exception) {
            Log.e("WelcomeMessageService", "Error saving recommended questions", error)
        }
    }
}
