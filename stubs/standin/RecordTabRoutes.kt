// Part of the backend stand-in (BackendStandIn registers these routes): what the record tab and
// favourites page ask of the server, answered from the records kept in BackendStandIn.store
// (RecordsStandIn.kt makes them from uploaded recordings; text records are made here). The day
// list, calendar and record changes are served by RecordsStandIn, ReportRoutes and DetailRoutes.
//   POST /classify/text {user_id, start_time, text, dialogue}   a text record (FMT txt); its title is
//        the first sentence; with dialogue the text is split into lines by "X说…" clauses
//   GET  /classify/favorites?user_id=&page=&page_size=   ASRClassifyResponse of the favourites, newest first
//   GET  /audio/{userId}/{file}   the recording (AudioPlayer's audio_storage_url): the OSS object
//        audio/{userId}/{file}, or one with the same name and another extension
package standin

import top.valvarex.timemachine.app.util.ApiConfig

internal fun BackendStandIn.registerRecordTabRoutes() {
    route("POST", ApiConfig.PATH_CLASSIFY_TEXT) { req ->
        val body = req.json()
        val familyId = ownFamily(req, body["user_id"]) ?: return@route error(403, "不是该家庭成员")
        val startTime = (body["start_time"] as? Number)?.toLong() ?: return@route error(400, "缺少 start_time")
        val text = (body["text"] as? String)?.trim()
        if (text.isNullOrEmpty()) return@route error(400, "内容为空")
        val dialogue = body["dialogue"] == true
        val lines = if (dialogue) dialogueLines(text) else listOf(text)
        synchronized(store) {
            val record = mutableMapOf<String, Any?>(
                "id" to store.nextId++, "user_id" to familyId, "start_time" to startTime, "st" to 0, "et" to 0,
                "SMR" to title(text), "TYPE" to "-", "FMT" to "txt", "detail" to lines.joinToString("\n"), "is_deleted" to 0
            )
            store.classifies.add(record)
            ok(record)
        }
    }

    route("GET", ApiConfig.PATH_CLASSIFY_FAVORITES) { req ->
        val familyId = ownFamily(req, req.query["user_id"]?.toIntOrNull()) ?: return@route error(403, "不是该家庭成员")
        val list = synchronized(store) {
            store.classifies.filter { it["user_id"] == familyId && it["is_deleted"] == 2 }.sortedByDescending { it["start_time"] as Long }
        }
        val (page, size) = paging(req)
        json(
            200,
            mapOf(
                "code" to 200, "success" to true, "message" to "ok",
                "data" to list.drop((page - 1) * size).take(size), "total_pages" to (list.size + size - 1) / size
            )
        )
    }

    route("GET", "/audio/{userId}/{file}", auth = false) { req ->
        val dir = "audio/${req.pathParams["userId"]}/"
        val file = req.pathParams.getValue("file")
        val key = oss.objects.keys.firstOrNull { it == dir + file }
            ?: oss.objects.keys.firstOrNull { it.startsWith(dir) && it.removePrefix(dir).substringBeforeLast('.') == file.substringBeforeLast('.') }
            ?: return@route error(404, "音频不存在")
        val contentType = if (key.endsWith(".wav")) "audio/wav" else "audio/mp4"
        BackendStandIn.Reply(200, oss.objects.getValue(key), contentType)
    }
}

/** The first sentence of the text, at most 20 characters. */
private fun title(text: String): String =
    text.split(Regex("[。！？!?\\n]")).first { it.isNotBlank() }.trim().take(20)

/**
 * Dialogue lines "speaker::content": each clause "X说…" starts a line of speaker X; a clause
 * without "说" continues the line before it (or is spoken by "我").
 */
private fun dialogueLines(text: String): List<String> {
    val lines = mutableListOf<Pair<String, String>>()
    for (clause in text.split(Regex("[，。！？；,.!?;\\n]")).map { it.trim() }.filter { it.isNotEmpty() }) {
        val m = Regex("^(.{1,6}?)说[:：]?(.+)$").find(clause)
        if (m != null) {
            lines.add(m.groupValues[1] to m.groupValues[2].trim())
        } else if (lines.isNotEmpty()) {
            lines[lines.lastIndex] = lines.last().let { it.first to it.second + "，" + clause }
        } else {
            lines.add("我" to clause)
        }
    }
    return lines.map { "${it.first}::${it.second}" }
}
