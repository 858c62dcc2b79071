// Stand-in for the app's backend server, which is not available here: a small HTTP service on
// 127.0.0.1 (JDK com.sun.net.httpserver) serving the paths named in ApiConfig. It keeps what it is
// sent in memory and answers from it. Sign-in is phone + SMS code: the code is only kept in memory
// (and printed), and any code it sent for that phone is accepted.
//
// Start: `val port = BackendStandIn().start(18765)` (0 = any free port); `stop()` ends it.
// More endpoints: `route("GET", "/path/{id}") { req -> ok(...) }` before or after start; a handler
// that writes the response itself (e.g. streaming) returns null.
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import top.valvarex.timemachine.app.util.ApiConfig

class BackendStandIn {

    /** One incoming request. [userId] is the signed-in user of the bearer token, or null. */
    class Request(
        val exchange: HttpExchange,
        val method: String,
        val path: String,
        val pathParams: Map<String, String>,
        val query: Map<String, String>,
        val body: String,
        val userId: Int?
    ) {
        @Suppress("UNCHECKED_CAST")
        fun json(): Map<String, Any?> =
            if (body.isBlank()) emptyMap() else (Gson().fromJson(body, Map::class.java) as? Map<String, Any?>) ?: emptyMap()
    }

    class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

    fun interface Handler {
        /** Returns the reply, or null when the handler wrote the response itself. */
        fun handle(request: Request): Reply?
    }

    private class Route(val method: String, val regex: Regex, val names: List<String>, val auth: Boolean, val handler: Handler)

    /** Everything the server was sent. Guard reads and writes with `synchronized(store)`. */
    class Store {
        val users = mutableMapOf<Int, MutableMap<String, Any?>>()
        val usersByPhone = mutableMapOf<String, Int>()
        val smsCodes = mutableMapOf<String, MutableSet<String>>()
        val accessTokens = mutableMapOf<String, Pair<Int, Long>>()
        val refreshTokens = mutableMapOf<String, Pair<Int, Long>>()
        val families = mutableMapOf<Int, MutableMap<String, Any?>>()
        val familyOfUser = mutableMapOf<Int, Int>()
        /** Records (ASRClassify fields) and their segments (ASRResult fields); see RecordsStandIn.kt. */
        val classifies = mutableListOf<MutableMap<String, Any?>>()
        val asrResults = mutableListOf<MutableMap<String, Any?>>()
        var nextId = 1

        @Suppress("UNCHECKED_CAST")
        fun membersOf(familyId: Int): MutableList<MutableMap<String, Any?>> =
            families[familyId]?.get("members") as? MutableList<MutableMap<String, Any?>> ?: mutableListOf()
    }

    val gson: Gson = GsonBuilder().serializeNulls().create()
    val store = Store()
    /** The OSS object store (ImageUploader), served by the same server. */
    val oss = OssStandIn("valvarex")
    var accessTtlSeconds = 3600L
    var refreshTtlSeconds = 30L * 24 * 3600

    private val routes = CopyOnWriteArrayList<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        registerCoreRoutes()
        registerChatRoutes()
        registerProfileRoutes()
        registerReportRoutes()
        registerRecordRoutes()
        registerDetailRoutes()
        registerRecordTabRoutes()
    }

    /** Adds an endpoint; `{name}` in the pattern matches one path segment. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: Handler) {
        val names = mutableListOf<String>()
        val regex = Regex(
            "^" + pattern.split("/").joinToString("/") { seg ->
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    names.add(seg.substring(1, seg.length - 1)); "([^/]+)"
                } else Regex.escape(seg)
            } + "$"
        )
        // Later routes take precedence, so a helper can replace a built-in one.
        routes.add(0, Route(method, regex, names, auth, handler))
    }

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool()
        s.executor = pool
        s.createContext("/") { exchange -> dispatch(exchange) }
        oss.mount(s)
        s.start()
        server = s
        executor = pool
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun ok(data: Any?): Reply = json(200, mapOf("code" to 200, "success" to true, "message" to "ok", "data" to data))

    fun error(status: Int, message: String): Reply =
        json(status, mapOf("code" to status, "success" to false, "message" to message, "data" to null))

    fun json(status: Int, value: Any?): Reply = Reply(status, gson.toJson(value).toByteArray(Charsets.UTF_8))

    /** The SMS codes sent to [phone] and not yet used (what a phone would have received). */
    fun sentCodes(phone: String): Set<String> = synchronized(store) { store.smsCodes[phone]?.toSet() ?: emptySet() }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.let { if (it.length > 1) it.trimEnd('/') else it }
            val method = exchange.requestMethod
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
            }
            val body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            // No keep-alive: each test starts a new server on the same port, and a client's pooled
            // connection to the previous one would fail.
            exchange.responseHeaders.set("Connection", "close")
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val userId = token?.let { userOfAccessToken(it) }
            var matchedPath = false
            for (route in routes) {
                val m = route.regex.matchEntire(path) ?: continue
                matchedPath = true
                if (route.method != method) continue
                val reply = if (route.auth && userId == null) {
                    error(401, "未登录或登录已过期")
                } else {
                    route.handler.handle(Request(exchange, method, path, route.names.zip(m.groupValues.drop(1)).toMap(), query, body, userId))
                }
                if (reply != null) send(exchange, reply)
                return
            }
            send(exchange, if (matchedPath) error(405, "method not allowed") else error(404, "not found: $path"))
        } catch (e: Exception) {
            try {
                send(exchange, error(500, e.toString()))
            } catch (_: Exception) {
            }
        } finally {
            exchange.close()
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun send(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    private fun userOfAccessToken(token: String): Int? = synchronized(store) {
        store.accessTokens[token]?.takeIf { it.second > System.currentTimeMillis() }?.first
    }

    private fun issueTokens(userId: Int): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        store.accessTokens[access] = userId to now + accessTtlSeconds * 1000
        store.refreshTokens[refresh] = userId to now + refreshTtlSeconds * 1000
        return mapOf(
            "access_token" to access,
            "refresh_token" to refresh,
            "expires_in" to accessTtlSeconds,
            "refresh_expires_in" to refreshTtlSeconds
        )
    }

    private fun familyOf(userId: Int): Int? = store.familyOfUser[userId]

    private fun familyView(familyId: Int): Map<String, Any?> {
        val family = store.families.getValue(familyId)
        val admin = store.users[family["admin_user_id"] as Int]
        return mapOf("family_id" to familyId, "admin_username" to admin?.get("username"), "members" to store.membersOf(familyId))
    }

    private fun newMember(familyId: Int, fields: Map<String, Any?>, userId: Int?): MutableMap<String, Any?> {
        val member = fields.filterKeys { it !in setOf("id", "family_id") }.toMutableMap()
        member["id"] = store.nextId++
        member["family_id"] = familyId
        member["user_id"] = userId
        member["member_status"] = "active"
        store.membersOf(familyId).add(member)
        return member
    }

    private fun registerCoreRoutes() {
        val base = ApiConfig

        route("POST", base.PATH_AUTH_SMS_CODE, auth = false) { req ->
            val phone = req.json()["phone"] as? String ?: return@route error(400, "缺少手机号")
            val code = (100000 + (Math.random() * 900000).toInt()).toString()
            synchronized(store) { store.smsCodes.getOrPut(phone) { mutableSetOf() }.add(code) }
            println("BackendStandIn: SMS code for $phone is $code")
            ok(mapOf("sent" to true))
        }

        route("POST", base.PATH_AUTH_LOGIN, auth = false) { req ->
            val body = req.json()
            val phone = body["phone"] as? String ?: return@route error(400, "缺少手机号")
            val code = body["code"]?.toString() ?: return@route error(400, "缺少验证码")
            synchronized(store) {
                val codes = store.smsCodes[phone]
                if (codes == null || !codes.remove(code)) return@route error(401, "验证码错误")
                val userId = store.usersByPhone.getOrPut(phone) {
                    val id = store.nextId++
                    store.users[id] = mutableMapOf("id" to id, "username" to phone, "phone" to phone)
                    id
                }
                ok(issueTokens(userId))
            }
        }

        route("POST", base.PATH_AUTH_REFRESH, auth = false) { req ->
            val refresh = req.json()["refresh_token"] as? String ?: return@route error(400, "缺少 refresh_token")
            synchronized(store) {
                val entry = store.refreshTokens.remove(refresh)
                if (entry == null || entry.second <= System.currentTimeMillis()) return@route error(401, "刷新令牌无效或已过期")
                ok(issueTokens(entry.first))
            }
        }

        route("GET", base.PATH_USER_INFO) { req ->
            synchronized(store) { ok(store.users[req.userId]) }
        }

        route("PUT", base.PATH_USER_AVATAR) { req ->
            val url = req.json()["avatar_url"] as? String ?: return@route error(400, "缺少 avatar_url")
            synchronized(store) {
                val user = store.users.getValue(req.userId!!)
                user["avatar"] = url
                user["avatar_url"] = url
                ok(user)
            }
        }

        route("POST", base.PATH_FAMILY) { req ->
            synchronized(store) {
                val userId = req.userId!!
                if (familyOf(userId) != null) return@route error(409, "已有家庭")
                val familyId = store.nextId++
                store.families[familyId] = mutableMapOf("admin_user_id" to userId, "members" to mutableListOf<MutableMap<String, Any?>>())
                store.familyOfUser[userId] = familyId
                ok(newMember(familyId, req.json(), userId))
            }
        }

        route("GET", base.PATH_FAMILY_SEARCH) { req ->
            synchronized(store) {
                val familyId = familyOf(req.userId!!)
                ok(if (familyId == null) emptyList() else listOf(familyView(familyId)))
            }
        }

        route("POST", base.PATH_FAMILY_MEMBERS) { req ->
            synchronized(store) {
                val familyId = familyOf(req.userId!!) ?: return@route error(404, "还没有家庭")
                ok(newMember(familyId, req.json(), null))
            }
        }

        route("PUT", "${base.PATH_FAMILY}/{familyId}/members/{id}") { req -> changeMember(req, delete = false) }
        route("DELETE", "${base.PATH_FAMILY}/{familyId}/members/{id}") { req -> changeMember(req, delete = true) }

        // 声纹特征：由上传的样本计算（每维为各样本 SHA-256 字节的均值）
        route("POST", base.PATH_VOICE_PRINT) { req ->
            val samples = (req.json()["enroll_data"] as? List<*>)?.map { it.toString() }
            if (samples.isNullOrEmpty()) return@route error(400, "缺少 enroll_data")
            val digests = samples.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
            val embedding = (0 until 16).map { i -> digests.map { (it[i].toInt() and 0xff) / 255.0 }.average() }
            json(200, mapOf("embedding" to embedding))
        }
    }

    private fun changeMember(req: Request, delete: Boolean): Reply = synchronized(store) {
        val familyId = req.pathParams["familyId"]?.toIntOrNull()
        if (familyId == null || familyOf(req.userId!!) != familyId) return error(403, "不是该家庭成员")
        val members = store.membersOf(familyId)
        val member = members.find { (it["id"] as? Number)?.toInt() == req.pathParams["id"]?.toIntOrNull() }
            ?: return error(404, "成员不存在")
        if (delete) {
            members.remove(member)
            ok(null)
        } else {
            req.json().forEach { (k, v) -> if (k != "id" && k != "family_id") member[k] = v }
            ok(member)
        }
    }
}
