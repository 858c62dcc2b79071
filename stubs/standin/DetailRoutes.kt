// Part of the backend stand-in (BackendStandIn registers these routes): edits made on the audio
// detail page. The record (ASRClassify fields, kept in BackendStandIn.store.classifies) takes the
// fields it is sent, as ApiConfig.updateASRClassifyFieldsAsync sends them:
//   PUT /classify/id/{id} {SMR | KEY_WORDS | note | chat | detail | is_deleted: ...}  the record after the change
// Only the signed-in user's family's records can be changed.
package standin

import top.valvarex.timemachine.app.util.ApiConfig

internal fun BackendStandIn.registerDetailRoutes() {
    route("PUT", "${ApiConfig.PATH_CLASSIFY_BY_ID}/{id}") { req ->
        val id = req.pathParams["id"]?.toIntOrNull() ?: return@route error(400, "无效的记录 id")
        val fields = req.json()
        synchronized(store) {
            val record = store.classifies.find { (it["id"] as? Number)?.toInt() == id } ?: return@route error(404, "记录不存在")
            if (store.familyOfUser[req.userId] != (record["user_id"] as? Number)?.toInt()) return@route error(403, "不是该家庭成员")
            fields.forEach { (key, value) ->
                // JSON numbers arrive as Double; the record keeps whole numbers as Int
                record[key] = if (value is Double && value % 1.0 == 0.0) value.toInt() else value
            }
            ok(record)
        }
    }
}
