/*
 * Keeps the app's signed-in session in a private SharedPreferences store and mirrors login state,
 * user info and errors into StateFlows. The store holds the access and refresh tokens with their
 * absolute expiry times in epoch milliseconds, the user record as JSON, and a registration flag.
 * Callers get a bearer token through getValidAccessToken or attachAuthorization. That method
 * returns the stored token while it is more than five minutes from expiry, starts a background
 * refresh once under ten minutes remain, and otherwise refreshes under refreshMutex and persists
 * the result through saveAuthResponse. checkTokenOnLaunch and refreshSession drive the same
 * refresh path, while handleSessionExpired and logout wipe the stored keys and reset the flows.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.push.PushManager
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.valvarex.timemachine.app.model.AuthResponse
import top.valvarex.timemachine.app.model.UserInfo

/**
 * Token管理器，负责token的存储和刷新
 */
class TokenManager private constructor(private val context: Context) : ViewModel() {
    /**
     * The five session keys written to this store are removed together by clearStoredTokens and
     * logout. "registrationCompleted" is not among them, so it survives logout.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("TokenManager", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    // Token缓存
    private var cachedAccessToken: String? = null
    /**
     * Set together with cachedAccessToken and nulled with it by clearCachedToken;
     * getCachedAccessToken measures the cache age from this time.
     */
    private var cachedAccessTokenTime: Date? = null
    /**
     * 5 minutes is 300000 ms, the maximum age at which getCachedAccessToken returns the cached
     * string without rereading prefs.
     */
    private val cacheTimeoutMillis = TimeUnit.MINUTES.toMillis(5) // 5分钟缓存超时
    
    companion object {
        @Volatile
        private var instance: TokenManager? = null
        
        // Double-checked locking: the volatile read lets most calls skip the lock, and the second
        // read inside synchronized ensures two threads racing on the first call build only one
        // instance. The application context is kept rather than the caller's context.
        fun getInstance(context: Context): TokenManager {
            return instance ?: synchronized(this) {
                instance ?: TokenManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    // 用户信息的 Flow
    private val _userInfo = MutableStateFlow<UserInfo?>(null)
    /**
     * Null until a user record is read from prefs or fetched from the server; reset to null by
     * handleSessionExpired and logout.
     */
    val userInfoFlow = _userInfo.asStateFlow()
    
    /**
     * True only while loadUserInfo's fetch runs; its finally block clears it even when the fetch
     * throws.
     */
    private val _isRefreshing = MutableStateFlow(false)
    private val isRefreshingFlow = _isRefreshing.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Set true by syncLoginState, saveAuthResponse (when login is true), checkTokenOnLaunch and
     * setLoggedIn; set false on session expiry, logout or a failed launch check.
     */
    val loggedInFlow = _isLoggedIn.asStateFlow()

    /**
     * An empty string means no error; saveAuthResponse and logout reset it to "".
     */
    private val _error = MutableStateFlow("")
    private val errorFlow = _error.asStateFlow()

    /** 串行化 [getValidAccessToken]、[refreshSession] 与 [checkTokenOnLaunch] 中对 [refreshAccessToken] 的调用，避免并发触发多次刷新 */
    private val refreshMutex = Mutex()

    /**
     * Runs before the properties declared further down are initialized, so the init block only
     * touches prefs and the flows declared above it. User info is read from local JSON only, with
     * no network call, and only when a usable session exists.
     */
    init {
        ApiConfig.init(context)
        // 初始化时检查登录状态
        syncLoginState()
        // 如果已登录，尝试加载用户信息
        if (hasUsableSession()) {
            _userInfo.value = readStoredUserInfo()
        }
    }

    /**
     * Read from prefs on every access, not from cachedAccessToken; a missing key yields "".
     */
    val accessToken: String
        get() = prefs.getString("accessToken", "") ?: ""

    val refreshToken: String
        get() = prefs.getString("refreshToken", "") ?: ""
    
    val userInfo: UserInfo?
        get() = _userInfo.value
    
    /**
     * -1 when no user record is loaded.
     */
    val userId: Int
        get() = _userInfo.value?.id ?: -1
    
    /**
     * 检查 refresh token 是否过期
     */
    private fun isRefreshTokenExpired(): Boolean {
        return !isRefreshTokenValid()
    }
    
    /**
     * 检查 refresh token 是否有效
     */
    fun isRefreshTokenValid(): Boolean {
        // 0 is the default when the key was never written or was removed, and counts as invalid.
        val expiresAt = prefs.getLong("refreshTokenExpiresAt", 0L)
        if (expiresAt == 0L) return false
        
        val expirationDate = Date(expiresAt)
        val currentDate = Date()
        
        // 提前5分钟认为过期
        val bufferTime = TimeUnit.MINUTES.toMillis(5)
        // Example: expiry at 12:04 and now 12:00 gives 12:04 > 12:05, which is false, so the token
        // is treated as invalid four minutes before its real expiry.
        return expirationDate.time > currentDate.time + bufferTime
    }
    
    /**
     * 检查 access token 是否有效
     */
    fun isAccessTokenValid(): Boolean {
        // Same 5-minute margin rule, applied to the access expiry that saveAuthResponse derives
        // from expiresIn.
        val expiresAt = prefs.getLong("tokenExpiresAt", 0L)
        if (expiresAt == 0L) return false
        
        val expirationDate = Date(expiresAt)
        val currentDate = Date()
        
        // 提前5分钟认为过期
        val bufferTime = TimeUnit.MINUTES.toMillis(5)
        return expirationDate.time > currentDate.time + bufferTime
    }
    
    /**
     * 检查 access token 是否过期
     */
    private fun isAccessTokenExpired(): Boolean {
        return !isAccessTokenValid()
    }
    
    /**
     * 检查 access token 是否即将过期
     */
    private fun isAccessTokenExpiringSoon(): Boolean {
        // A token with 7 minutes left is both valid (more than 5) and expiring soon (less than
        // 10), which is the window in which getValidAccessToken refreshes in the background. A
        // missing expiry returns false here.
        val expiresAt = prefs.getLong("tokenExpiresAt", 0L)
        if (expiresAt == 0L) return false
        
        val expirationDate = Date(expiresAt)
        val currentDate = Date()
        val timeUntilExpiration = expirationDate.time - currentDate.time
        
        // 如果剩余时间小于10分钟，认为即将过期
        val thresholdMillis = TimeUnit.MINUTES.toMillis(10)
        return timeUntilExpiration < thresholdMillis
    }
    
    /**
     * 清除缓存的 token
     */
    private fun clearCachedToken() {
        // Only the in-memory cache is cleared; prefs are untouched.
        cachedAccessToken = null
        cachedAccessTokenTime = null
    }
    
    /**
     * 清除存储的 token 信息
     */
    private fun clearStoredTokens() {
        // apply() persists asynchronously, but the in-memory prefs change at once, so later reads
        // of accessToken see "".
        prefs.edit().apply {
            remove("accessToken")
            remove("refreshToken")
            remove("tokenExpiresAt")
            remove("refreshTokenExpiresAt")
            remove("userInfo")
            apply()
        }
    }
    
    /**
     * 处理会话过期
     * 清除本地存储的 token 并显示提示
     */
    private fun handleSessionExpired() {
        // Stored keys, cache and flows are cleared synchronously. The toast is launched on the
        // main thread without waiting, so callers can throw straight after.
        clearStoredTokens()
        clearCachedToken()
        _isLoggedIn.value = false
        _userInfo.value = null
        viewModelScope.launch(Dispatchers.Main) {
            ToastManager.showError(context = context , message = "登录已过期，请重新登录")
        }
    }

    /** 日志中只输出 token 的前几位 */
    private fun maskToken(token: String?): String =
        if (token == null || token.length <= 8) "***" else token.take(4) + "***"

    /**
     * 获取有效的访问令牌
     * @return 有效的访问令牌
     * @throws TokenException 当无法获取有效令牌时抛出，TokenException 包含详细的错误信息
     */
    suspend fun getValidAccessToken(): String {
        Log.d("TokenManager", "getValidAccessToken: called")
        
        // 1. 检查当前 access token 是否有效（这是最快的检查）
        if (!isAccessTokenExpired()) {
            // 如果 token 即将过期，主动刷新
            if (isAccessTokenExpiringSoon()) {
                // Fire-and-forget: the still-valid token is returned below without waiting. The
                // refresh holds refreshMutex, so it never runs at the same time as the blocking
                // refresh in step 3. Its failures are logged and dropped.
                viewModelScope.launch {
                    refreshMutex.withLock {
                        try {
                            val response = refreshAccessToken()
                            clearCachedToken()
                            saveAuthResponse(response)
                        } catch (e: Exception) {
                            // Cancellation of viewModelScope is propagated instead of being logged
                            // as a refresh failure.
                            if (e is CancellationException) throw e
                            Log.e("TokenManager", "主动刷新失败: ${e.message}")
                        }
                    }
                }
            }
            val token = accessToken
            if (token.isNotEmpty()) return token
            // Reached when an access expiry is stored but the token string is empty.
            throw TokenException.NoAccessToken
        }

        // 2. Token 过期或无效，检查 refresh token
        Log.d("TokenManager", "getValidAccessToken: Token expired or invalid")
        // Only the stored expiry is checked; an empty refresh token with a future expiry reaches
        // refreshAccessToken, which throws NoRefreshToken.
        if (isRefreshTokenExpired()) {
            throw TokenException.RefreshTokenExpired
        }

        // 3. 串行刷新，避免并发双重刷新
        refreshMutex.withLock {
            // Errors from refreshAccessToken propagate to the caller with the lock released.
            // Unlike refreshSession, nothing stored is cleared on failure.
            val response = refreshAccessToken()
            clearCachedToken()
            saveAuthResponse(response)
            // If the response has no access token, saveAuthResponse has already returned early
            // after setting _error, and the caller gets NoAccessToken.
            return response.accessToken ?: throw TokenException.NoAccessToken
        }
    }

    /**
     * 刷新 session
     */
    suspend fun refreshSession() {
        // Unlike getValidAccessToken, every failure here ends the session: handleSessionExpired
        // runs before the exception is thrown.
        val currentRefreshToken = refreshToken
        
        if (currentRefreshToken.isEmpty()) {
            handleSessionExpired()
            throw TokenException.NoRefreshToken
        }
        
        if (isRefreshTokenExpired()) {
            handleSessionExpired()
            throw TokenException.RefreshTokenExpired
        }
        
        try {
            refreshMutex.withLock {
                val authResponse = refreshAccessToken()
                saveAuthResponse(authResponse)
            }
            
            // 更新用户信息
            viewModelScope.launch {
                try {
                    loadUserInfo()
                } catch (e: Exception) {
                    Log.e("TokenManager", "刷新token后加载用户信息失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Cancellation propagates without clearing the session. A TokenException is rethrown
            // as is; any other error is wrapped in TokenRefreshFailed.
            if (e is CancellationException) throw e
            handleSessionExpired()
            throw if (e is TokenException) e else TokenException.TokenRefreshFailed("刷新token失败: ${e.message}")
        }
    }
    
    /**
     * 加载用户信息
     * @return 用户信息，如果加载失败则返回 null
     */
    suspend fun loadUserInfo(): UserInfo? {
        // Returns null instead of throwing, except on cancellation. A missing token, a failed
        // refresh or an API failure all end up in _error.
        return try {
            val token = getValidAccessToken()
            _isRefreshing.value = true

            when (val result = ApiConfig.fetchUserInfo(token)) {
                is Result.Success -> {
                    val userInfo = result.data as UserInfo
                    _userInfo.value = userInfo
                    saveUserInfo(userInfo)
                    // A push binding failure is only logged; the fetched user is still stored and
                    // returned.
                    try {
                        PushManager.bindAccountSafely(
                            context,
                            userInfo.id.toString(),
                            FamilyMemberManager.getInstance(context).getCurrentFamilyId()
                        )
                    } catch (e: Exception) {
                        Log.e("TokenManager", "绑定推送失败", e)
                    }
                    userInfo
                }

                is Result.Failure -> {
                    Log.e("TokenManager", "加载用户信息失败: ${result.message}")
                    _error.value = result.message
                    null
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("TokenManager", "加载用户信息异常", e)
            _error.value = e.message ?: "未知错误"
            null
        } finally {
            _isRefreshing.value = false
        }
    }
    
    /**
     * 从 SharedPreferences 加载用户信息
     * @return 用户信息，如果没有保存的用户信息则返回 null
     */
    fun readStoredUserInfo(): UserInfo? {
        // Returns null both for a missing key and for JSON that Gson cannot parse.
        val userInfoJson = prefs.getString("userInfo", null)
        return if (userInfoJson != null) {
            try {
                gson.fromJson(userInfoJson, UserInfo::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }
    
    /**
     * 刷新访问令牌
     * @return AuthResponse 包含新的 token 信息
     * @throws TokenException 当刷新失败时抛出详细的异常信息
     */
    suspend fun refreshAccessToken(): AuthResponse {
        // Neither locks nor persists anything: callers in this class wrap it in refreshMutex and
        // then pass the result to saveAuthResponse. The refresh token is read from prefs at call
        // time.
        Log.d("TokenManager", "refreshTokenAsync: called")
       
        val currentRefreshToken = refreshToken

        if (currentRefreshToken.isEmpty()) {
            throw TokenException.NoRefreshToken
        }

        // 调用刷新接口
        return try {
            // Any non-cancellation error from the API call is logged and rethrown as
            // TokenRefreshFailed, carrying the original message.
            val response = ApiConfig.refreshToken(currentRefreshToken, context)
            response
        } catch (e: Exception) { 
            if (e is CancellationException) throw e 
            Log.e("TokenManager", "刷新token失败", e)
            throw TokenException.TokenRefreshFailed("刷新token失败: ${e.message}")
        }
    }
    
    /**
     * 保存 auth 响应数据到 SharedPreferences
     * @param authResponse 认证响应数据
     */
    fun saveAuthResponse(authResponse: AuthResponse, login: Boolean = true) {
        val newAccessToken = authResponse.accessToken
        // With no access token nothing is stored and login state is left unchanged; only _error is
        // set.
        if (newAccessToken == null) {
            _error.value = "登录失败: accessToken 为空"
            return
        }
        
        val expiresInSeconds = authResponse.expiresIn
        // Example: expiresIn 3600 gives an expiry of now + 3600000 ms, which isAccessTokenValid
        // treats as valid for about 55 minutes.
        val expirationDate = Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresInSeconds))
        
        val newRefreshToken = authResponse.refreshToken
        // A missing or empty refresh token leaves the previously stored refresh token and its
        // expiry in place.
        val saveNewRefreshToken = !newRefreshToken.isNullOrEmpty()
        
        val refreshTokenExpirationDate = if (saveNewRefreshToken) {
            val refreshExpiresInSeconds = authResponse.refreshExpiresIn
            // A refreshExpiresIn of 0 or less also keeps the old refresh pair; the new token is
            // not stored without an expiry.
            if (refreshExpiresInSeconds > 0) {
                // AuthResponse.refreshExpiresIn 应该是以秒为单位
                Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(refreshExpiresInSeconds))
            } else {
                null // 过期时间无效或未提供
            }
        } else {
            null
        }
        
        // 保存数据到 SharedPreferences
        prefs.edit().apply {
            putLong("tokenExpiresAt", expirationDate.time)
            putString("accessToken", newAccessToken)
            
            // 只有当 refresh token 和其过期时间都有效时，才保存
            if (saveNewRefreshToken && refreshTokenExpirationDate != null) {
                putLong("refreshTokenExpiresAt", refreshTokenExpirationDate.time)
                putString("refreshToken", newRefreshToken) // newRefreshToken 此时已被确认非 null 且非空
            }
            apply()
        }
        
        // 详细日志输出
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        Log.d("TokenManager", "=== Saving Auth Response ===")
        Log.d("TokenManager", "Access Token: ${maskToken(newAccessToken)}")
        Log.d("TokenManager", "Access Token Expires At: ${sdf.format(expirationDate)}")
        
        if (saveNewRefreshToken) { // 'saveNewRefreshToken' 本身包含了新的 refresh token 不为空的判断
            if (refreshTokenExpirationDate != null) { // 检查过期时间是否有效
                Log.d("TokenManager", "Refresh Token: ${maskToken(newRefreshToken)}")
                Log.d("TokenManager", "Refresh Token Expires At: ${sdf.format(refreshTokenExpirationDate)}")
            } else {
                Log.w("TokenManager", "Refresh Token present but expiration invalid/missing. Not saving new refresh token.")
            }
        } else {
            // 如果新的 refresh token 为空或 null (由 saveNewRefreshToken 指示)，则不更新现有的
            Log.w("TokenManager", "!!! WARNING: Refresh Token is null or empty, not saving it. AuthResponse: $authResponse")
        }
        Log.d("TokenManager", "============================")
        
        // 更新缓存
        cachedAccessToken = newAccessToken
        cachedAccessTokenTime = Date()
        
        // 更新登录状态
        if (login) _isLoggedIn.value = true
        _error.value = ""
    }
    
    /**
     * 保存用户信息到 SharedPreferences
     * @param userInfo 用户信息
     */
    fun saveUserInfo(userInfo: UserInfo) {
        val userInfoJson = gson.toJson(userInfo)
        // Stored under "userInfo", which readStoredUserInfo reads back and logout and
        // handleSessionExpired remove.
        prefs.edit().putString("userInfo", userInfoJson).apply()
    }

    /**
     * Seeded from prefs when the instance is built; kept in step with prefs only through
     * setRegistrationCompleted.
     */
    private val _registrationCompleted = MutableStateFlow(prefs.getBoolean("registrationCompleted", false))
    /** 是否已完成注册引导；MainContent 据此离开引导 */
    val registrationCompletedFlow = _registrationCompleted.asStateFlow()

    /**
     * 记录是否已完成注册引导（家庭成员与声纹）
     */
    fun setRegistrationCompleted(completed: Boolean) {
        // Prefs are written first, then the flow that observers react to.
        prefs.edit().putBoolean("registrationCompleted", completed).apply()
        _registrationCompleted.value = completed
    }

    /**
     * Reads the flow's current value, not prefs.
     */
    fun isRegistrationCompleted(): Boolean = _registrationCompleted.value

    fun setLoggedIn(loggedIn: Boolean){
        // Changes only the flow; stored tokens are untouched, so a later syncLoginState or
        // checkTokenOnLaunch can override it.
        _isLoggedIn.value = loggedIn
    }

    /**
     * Set Authorization header on the given connection.
     * token 通过 [getValidAccessToken] 获取
     */
    suspend fun attachAuthorization(con: HttpURLConnection) {
        // May suspend for a refresh. A TokenException from getValidAccessToken propagates and the
        // header is not set.
        val token = getValidAccessToken()

        con.setRequestProperty("Authorization", "Bearer $token")
    }
    
    /**
     * 同步登录状态
     */
    fun syncLoginState() {
        // Example: access token expired but refresh valid for another day, with a stored token,
        // gives true.
        val hasToken = accessToken.isNotEmpty()
        val isAccessValid = isAccessTokenValid()
        val isRefreshValid = isRefreshTokenValid()
        
        _isLoggedIn.value = hasToken && (isAccessValid || isRefreshValid)
    }
    
    /**
     * 检查 token 信息 - 每次启动时调用
     */
    suspend fun checkTokenOnLaunch() {
        // 检查是否有存储的 token
        if (accessToken.isEmpty()) {
            // With no stored access token it returns at once, without a toast or any flow change.
            Log.d("TokenManager", "checkTokenOnLaunch: No access token found.")
            return
        }
        
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // Raw expiry values are used only for the log lines; 0 prints as "Invalid".
        val accessTokenExpiresAt = prefs.getLong("tokenExpiresAt", 0L)
        val refreshTokenExpiresAt = prefs.getLong("refreshTokenExpiresAt", 0L)

        Log.d("TokenManager", "=== Check Token On Launch ===")
        Log.d("TokenManager", "Access Token: ${maskToken(accessToken)}")
        Log.d("TokenManager", "Access Token Expires At: ${if (accessTokenExpiresAt > 0) sdf.format(Date(accessTokenExpiresAt)) else "Invalid"}")
        Log.d("TokenManager", "Is Access Token Valid: ${isAccessTokenValid()}")
        
        Log.d("TokenManager", "Refresh Token: ${maskToken(refreshToken)}")
        Log.d("TokenManager", "Refresh Token Expires At: ${if (refreshTokenExpiresAt > 0) sdf.format(Date(refreshTokenExpiresAt)) else "Invalid"}")
        Log.d("TokenManager", "Is Refresh Token Valid: ${isRefreshTokenValid()}")
        Log.d("TokenManager", "=============================")
        
        if (isAccessTokenValid()) {
            // When nothing is in memory, the stored record is shown and push is bound before the
            // network fetch; loadUserInfo below then replaces it with the server copy.
            if (_userInfo.value == null) {
                val storedUser = readStoredUserInfo()
                _userInfo.value = storedUser
                if (storedUser != null) {
                    try {
                        PushManager.bindAccountSafely(
                            context,
                            storedUser.id.toString(),
                            FamilyMemberManager.getInstance(context).getCurrentFamilyId()
                        )
                    } catch (e: Exception) {
                        Log.e("TokenManager", "启动绑定推送失败", e)
                    }
                }
            }
            _isLoggedIn.value = true
            // loadUserInfo itself returns null rather than throwing, so this catch mainly covers
            // loadFamilyMembersFromServer.
            try {
                loadUserInfo()
                FamilyMemberManager.getInstance(context).loadFamilyMembersFromServer()
            } catch (e: Exception) {
                Log.e("TokenManager", "启动时加载信息失败: ${e.message}")
            }
        } else if (isRefreshTokenValid()) {
            try {
                // Same serialized refresh-and-save sequence as getValidAccessToken, used when only
                // the refresh token is still valid.
                refreshMutex.withLock {
                    val authResponse = refreshAccessToken()
                    saveAuthResponse(authResponse)
                }
                _isLoggedIn.value = true
                loadUserInfo()
                FamilyMemberManager.getInstance(context).loadFamilyMembersFromServer()
            } catch (e: Exception) { 
                // On failure the user is marked logged out and told, but unlike
                // handleSessionExpired the stored tokens are kept.
                if (e is CancellationException) throw e 
                Log.e("TokenManager", "Token刷新失败: ${e.message}")
                _isLoggedIn.value = false
                _error.value = "登录已过期，请重新登录"
                // The toast is shown on the main thread, and this call suspends until it has been
                // issued.
                withContext(Dispatchers.Main) {
                    ToastManager.showError(context = context, message = "登录已过期，请重新登录") 
                }
            }
        } else {
            // Both tokens are past their 5-minute margin; the flow and error are set, but stored
            // keys are not removed here.
            _isLoggedIn.value = false
            _error.value = "登录已过期，请重新登录"
            withContext(Dispatchers.Main) {
                ToastManager.showError(context = context, message = "登录已过期，请重新登录") 
            }
        }
    }
    
    /**
     * 登出
     */
    fun logout() {
        // 解绑推送
        PushManager.unbindAccount(context)

        // Push is unbound first, then the same five keys as clearStoredTokens are removed. Unlike
        // handleSessionExpired, no toast is shown and the error is reset.
        prefs.edit().apply {
            remove("accessToken")
            remove("refreshToken")
            remove("tokenExpiresAt")
            remove("refreshTokenExpiresAt")
            remove("userInfo")
            apply()
        }
        
        // 清除缓存的 token
        clearCachedToken()
        
        // 更新状态
        _isLoggedIn.value = false
        _userInfo.value = null
        _error.value = ""
    }

    /**
     * 获取缓存的访问令牌，减少 SharedPreferences 读取
     * @return 访问令牌
     */
    fun getCachedAccessToken(): String {
        // Copies the two fields into locals so the age check and the return use the same pair.
        val cachedToken = cachedAccessToken
        val cachedTime = cachedAccessTokenTime
        
        // 检查缓存是否有效
        if (cachedToken != null && cachedTime != null) {
            val currentTime = Date().time
            val cacheAge = currentTime - cachedTime.time
            
            // 如果缓存未超时，直接返回缓存的 token
            if (cacheAge < cacheTimeoutMillis) {
                return cachedToken
            }
        }
        
        // 缓存无效或超时，获取新的 token
        val newToken = accessToken
        // An empty string is cached as well, and served for the next 5 minutes.
        cachedAccessToken = newToken
        cachedAccessTokenTime = Date()
        
        return newToken
    }
    
    /**
     * 检查是否有可用的登录态
     * @return 是否有可用的登录态
     */
    fun hasUsableSession(): Boolean {
        // Same rule as syncLoginState, but the result is returned without updating loggedInFlow.
        val hasToken = accessToken.isNotEmpty()
        val isAccessValid = isAccessTokenValid()
        val isRefreshValid = isRefreshTokenValid()
        
        return hasToken && (isAccessValid || isRefreshValid)
    }
}
