// Part of the backend stand-in (BackendStandIn registers these routes): the profile tab.
//   PUT    /user/profile {username?, keywords?}  changes the signed-in user, answers the user
//   DELETE /user/account                         deletes the signed-in user: their tokens, their
//                                                family membership, and the family if they made it
//   POST   /app/version {version_name, version_code, release_notes?, download_url?, min_version_code?}
//                                                publishes a release (no sign-in: the release side)
//   GET    /app/version                          the latest published release, or null
//   PUT    /results/{id} {text?, speaker?}       changes a transcript line of the user's family
//                                                (and the line in its record's detail)
package standin

import java.util.Collections
import java.util.WeakHashMap
import top.valvarex.timemachine.app.util.ApiConfig

/** Releases published to each stand-in, in order. */
private val releases: MutableMap<BackendStandIn, MutableList<Map<String, Any?>>> = Collections.synchronizedMap(WeakHashMap())

internal fun BackendStandIn.registerProfileRoutes() {
    route("PUT", ApiConfig.PATH_USER_PROFILE) { req ->
        val body = req.json()
        val username = body["username"]
        if (username != null && (username !is String || username.isBlank())) return@route error(400, "用户名不能为空")
        val keywords = body["keywords"]
        if (keywords != null && keywords !is List<*>) return@route error(400, "keywords 应为列表")
        synchronized(store) {
            val user = store.users.getValue(req.userId!!)
            if (username != null) user["username"] = (username as String).trim()
            if (keywords != null) user["keywords"] = (keywords as List<*>).map { it.toString() }
            ok(user)
        }
    }

    route("DELETE", ApiConfig.PATH_USER_ACCOUNT) { req ->
        synchronized(store) {
            val userId = req.userId!!
            val user = store.users.remove(userId)
            (user?.get("phone") as? String)?.let { store.usersByPhone.remove(it) }
            store.accessTokens.values.removeAll { it.first == userId }
            store.refreshTokens.values.removeAll { it.first == userId }
            val familyId = store.familyOfUser.remove(userId)
            if (familyId != null) {
                if (store.families[familyId]?.get("admin_user_id") == userId) {
                    store.families.remove(familyId)
                    store.familyOfUser.values.removeAll { it == familyId }
                } else {
                    store.membersOf(familyId).removeAll { it["user_id"] == userId }
                }
            }
            ok(null)
        }
    }

    route("POST", ApiConfig.PATH_APP_VERSION, auth = false) { req ->
        val body = req.json()
        val name = body["version_name"] as? String ?: return@route error(400, "缺少 version_name")
        val code = (body["version_code"] as? Number)?.toInt() ?: return@route error(400, "缺少 version_code")
        val release = mapOf(
            "version_name" to name,
            "version_code" to code,
            "release_notes" to body["release_notes"],
            "download_url" to body["download_url"],
            "min_version_code" to ((body["min_version_code"] as? Number)?.toInt() ?: 0)
        )
        synchronized(releases) { releases.getOrPut(this) { mutableListOf() }.add(release) }
        ok(release)
    }

    route("GET", ApiConfig.PATH_APP_VERSION) { _ ->
        ok(synchronized(releases) { releases[this]?.maxByOrNull { it["version_code"] as Int } })
    }

    route("PUT", "${ApiConfig.PATH_RESULTS}/{id}") { req ->
        val body = req.json()
        val text = body["text"] as? String
        val speaker = body["speaker"] as? String
        if (text == null && speaker == null) return@route error(400, "缺少 text")
        val id = req.pathParams["id"]?.toIntOrNull()
        synchronized(store) {
            val familyId = store.familyOfUser[req.userId!!]
            val line = store.asrResults.find { (it["id"] as? Number)?.toInt() == id } ?: return@route error(404, "文本不存在")
            if (familyId == null || line["user_id"] != familyId) return@route error(403, "不是该家庭的录音")
            if (text != null) line["text"] = text
            if (speaker != null) line["speaker"] = speaker
            val sameRecording = store.asrResults.filter { it["user_id"] == familyId && it["start_time"] == line["start_time"] }
            store.classifies.find { it["user_id"] == familyId && it["start_time"] == line["start_time"] }?.let { record ->
                record["detail"] = sameRecording.sortedBy { (it["st_ms"] as Number).toInt() }
                    .joinToString("\n") { "${it["st_ms"]}::${it["et_ms"]}::${it["speaker"]}::${it["text"]}" }
            }
            ok(line)
        }
    }
}
