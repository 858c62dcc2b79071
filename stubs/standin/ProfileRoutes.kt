// Part of the backend stand-in (BackendStandIn registers these routes): the profile tab.
//   PUT    /user/profile {username?, keywords?}  changes the signed-in user, answers the user
//   DELETE /user/account                         deletes the signed-in user: their tokens, their
//                                                family membership, and the family if they made it
//   POST   /app/version {version_name, version_code, release_notes?, download_url?, min_version_code?}
//                                                publishes a release (no sign-in: the release side)
//   GET    /app/version                          the latest published release, or null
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
}
