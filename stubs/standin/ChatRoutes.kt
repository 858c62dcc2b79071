// Part of the backend stand-in (BackendStandIn registers these routes): the AI chat. The real
// service runs a large language model over the family's records; this stand-in answers from the
// request and from the records kept in BackendStandIn.store:
//   POST /chat/generate {query, children_info, session_id, intent, context, ...}  streams
//        `data: {"chunk": ...}` lines, then one line with segment_ids / reference_info /
//        recommended_questions / session_id / disclaimer, then `data: [DONE]`. The answer lists
//        the family's records that share words (character pairs) with the question.
//   POST /classify/details {document_ids}  the records (ASRClassify fields) with those ids
//   POST /GenerateWelcomeMessage {children_info}  {welcome_text, recommended_questions} for those children
package standin

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import top.valvarex.timemachine.app.util.ApiConfig

/** Pause between two streamed pieces of an answer, in ms. */
@Volatile
var chatChunkDelayMs = 30L

private val stopPairs = setOf("什么", "怎么", "一下", "帮我", "有没", "没有", "可以", "如何", "一起", "的片", "片段")

internal fun BackendStandIn.registerChatRoutes() {
    route("POST", ApiConfig.PATH_GENERATION) { req ->
        val body = req.json()
        val query = body["query"] as? String ?: return@route error(400, "缺少 query")
        val children = childrenOf(body)
        val records = synchronized(store) {
            val familyId = store.familyOfUser[req.userId] ?: -1
            store.classifies.filter { (it["user_id"] as? Number)?.toInt() == familyId && it["is_deleted"] != 1 }.map { it.toMap() }
        }
        val pairs = pairsOf(query)
        val matched = records.map { it to pairsOf(recordText(it)).count { p -> p in pairs } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }

        val answer = StringBuilder()
        if (matched.isEmpty()) {
            answer.append("关于「$query」，家里的记录中没有找到相关的内容。")
        } else {
            answer.append("关于「$query」，家里的记录中有 ${matched.size} 段相关内容：")
            matched.forEachIndexed { i, r -> answer.append("\n${i + 1}. ${r["SMR"]}") }
        }
        (body["context"] as? String)?.lines()?.maxByOrNull { line -> pairsOf(line).count { it in pairs } }
            ?.takeIf { line -> pairsOf(line).any { it in pairs } }
            ?.let { answer.append("\n\n结合这段对话：「${it.trim()}」") }
        if (children.isNotEmpty()) {
            answer.append("\n\n以上结合了${children.joinToString("、") { "${it.first}（${it.second}岁）" }}的情况。")
        }
        val questions = matched.map { "「${(it["SMR"] as? String ?: "").take(12)}」那次还发生了什么？" } +
            children.mapNotNull { c -> c.third?.let { "怎么帮${c.first}提升$it？" } }
        val done = mapOf(
            "success" to true,
            "message" to "ok",
            "segment_ids" to matched.map { (it["id"] as Number).toInt().toString() },
            "reference_info" to matched.mapIndexed { i, r -> mapOf("[${i + 1}]" to recordTime(r)) },
            "recommended_questions" to questions.take(3),
            "session_id" to (body["session_id"] as? String ?: UUID.randomUUID().toString()),
            "disclaimer" to "以上内容由 AI 根据家庭记录生成，仅供参考"
        )

        val exchange = req.exchange
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        try {
            val out = exchange.responseBody
            fun send(line: String) {
                out.write("data: $line\n\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            answer.chunked(4).forEach {
                send(gson.toJson(mapOf("chunk" to it)))
                Thread.sleep(chatChunkDelayMs)
            }
            send(gson.toJson(done))
            send("[DONE]")
        } catch (e: IOException) {
            // 客户端停止了接收
        }
        null
    }

    route("POST", ApiConfig.PATH_CLASSIFY_DETAILS) { req ->
        val ids = (req.json()["document_ids"] as? List<*>)?.mapNotNull { it.toString().toIntOrNull() }
            ?: return@route error(400, "缺少 document_ids")
        synchronized(store) {
            val familyId = store.familyOfUser[req.userId] ?: -1
            val byId = store.classifies.filter { (it["user_id"] as? Number)?.toInt() == familyId && it["is_deleted"] != 1 }
                .associateBy { (it["id"] as Number).toInt() }
            ok(ids.mapNotNull { byId[it] })
        }
    }

    route("POST", ApiConfig.PATH_WELCOME) { req ->
        val children = childrenOf(req.json())
        if (children.isEmpty()) return@route error(400, "缺少孩子信息")
        val text = "你好！我是拾光记，陪你记录${children.joinToString("和") { it.first }}的成长。" +
            children.joinToString("") { (name, age, attention) ->
                "$name${age}岁了" + (attention?.let { "，你关注的是$it" } ?: "") + "。"
            }
        val questions = children.flatMap { (name, age, attention) ->
            listOfNotNull("$name${age}岁，需要培养哪些好习惯？", attention?.let { "怎么帮${name}提升$it？" })
        }
        ok(mapOf("welcome_text" to text, "recommended_questions" to questions.take(3)))
    }
}

/** (name, age, attention) of each child in children_info. */
private fun childrenOf(body: Map<String, Any?>): List<Triple<String, Int, String?>> =
    (body["children_info"] as? List<*>)?.mapNotNull { it as? Map<*, *> }?.map {
        Triple(it["name"]?.toString() ?: "孩子", (it["age"] as? Number)?.toInt() ?: 0, it["attention"] as? String)
    } ?: emptyList()

/** Adjacent pairs of letters (Chinese characters or alphanumerics) of [text]. */
private fun pairsOf(text: String): Set<String> =
    text.split(Regex("[^\\p{L}\\p{N}]+")).flatMap { part -> part.windowed(2) }.filter { it !in stopPairs }.toSet()

private fun recordText(record: Map<String, Any?>): String =
    listOf(record["SMR"], record["detail"], record["note"], (record["KEY_WORDS"] as? List<*>)?.joinToString(" "))
        .joinToString("\n") { it?.toString() ?: "" }

private fun recordTime(record: Map<String, Any?>): String {
    val ms = ((record["start_time"] as? Number)?.toLong() ?: 0L) + ((record["st"] as? Number)?.toLong() ?: 0L)
    return SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(ms))
}
