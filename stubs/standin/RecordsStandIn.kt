// Part of the backend stand-in (BackendStandIn registers these routes): recordings become records.
// The app uploads a WAV recording to the OSS stand-in and posts its object key to
// ApiConfig.PATH_ASR_RECOGNIZE; the "speech recognition" here is a plain stand-in computed from the
// uploaded audio: one segment per 5 s of sound, its text naming the segment and its loudness
// (dBFS of the 16-bit samples). The record (ASRClassify fields) and its segments (ASRResult fields)
// are kept in BackendStandIn.store and served to the record tab and the chat:
//   POST /asr/check_start_times {user_id, start_times}  which start times already have a record
//   POST /asr/recognize {user_id, start_time, object_key, format}  makes the record
//   GET  /results?user_id=&page=&page_size=&start_time=[&from=&to=]  {items: [ASRResult]}
//   GET  /classify?user_id=[&start=&end=]&page=&page_size=  ASRClassifyResponse, newest first
// user_id is the family id; a user may only read and write their own family's records.
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import top.valvarex.timemachine.app.util.ApiConfig

private const val SEGMENT_MS = 5000

internal fun BackendStandIn.registerRecordRoutes() {
    route("POST", ApiConfig.PATH_ASR_CHECK_START_TIMES) { req ->
        val body = req.json()
        val familyId = ownFamily(req, body["user_id"]) ?: return@route error(403, "不是该家庭成员")
        val asked = (body["start_times"] as? List<*>)?.mapNotNull { (it as? Number)?.toLong() } ?: emptyList()
        val existing = synchronized(store) {
            store.classifies.filter { it["user_id"] == familyId }.map { it["start_time"] as Long }.toSet()
        }.let { have -> asked.filter { it in have } }
        ok(
            mapOf(
                "start_times" to asked, "total_count" to asked.size, "existing_count" to existing.size,
                "missing_count" to asked.size - existing.size, "existing" to existing
            )
        )
    }

    route("POST", ApiConfig.PATH_ASR_RECOGNIZE) { req ->
        val body = req.json()
        val familyId = ownFamily(req, body["user_id"]) ?: return@route error(403, "不是该家庭成员")
        val startTime = (body["start_time"] as? Number)?.toLong() ?: return@route error(400, "缺少 start_time")
        val key = body["object_key"] as? String ?: return@route error(400, "缺少 object_key")
        val audio = oss.objects[key] ?: return@route error(404, "音频不存在: $key")
        val segments = recognizeWav(audio) ?: return@route error(400, "无法识别的音频格式")
        synchronized(store) {
            if (store.classifies.any { it["user_id"] == familyId && it["start_time"] == startTime }) {
                return@route error(409, "该录音已有记录")
            }
            val id = store.nextId++
            val durationMs = segments.lastOrNull()?.second ?: 0
            segments.forEach { (st, et, text) ->
                store.asrResults.add(
                    mutableMapOf(
                        "id" to store.nextId++, "user_id" to familyId, "start_time" to startTime, "speaker" to "speaker-1",
                        "st_ms" to st, "et_ms" to et, "text" to text, "is_deleted" to 0
                    )
                )
            }
            val record = mutableMapOf<String, Any?>(
                "id" to id, "user_id" to familyId, "start_time" to startTime, "st" to 0, "et" to durationMs,
                "SMR" to "录音 ${durationMs / 1000} 秒", "TYPE" to "D", "FMT" to (body["format"] ?: "wav"),
                "detail" to segments.joinToString("\n") { (st, et, text) -> "$st::$et::speaker-1::$text" },
                "is_deleted" to 0
            )
            store.classifies.add(record)
            ok(record)
        }
    }

    route("GET", ApiConfig.PATH_RESULTS) { req ->
        val familyId = ownFamily(req, req.query["user_id"]?.toIntOrNull()) ?: return@route error(403, "不是该家庭成员")
        val startTime = req.query["start_time"]?.toLongOrNull()
        val from = req.query["from"]?.toIntOrNull()
        val to = req.query["to"]?.toIntOrNull()
        val items = synchronized(store) {
            store.asrResults.filter {
                it["user_id"] == familyId && it["is_deleted"] != 1 &&
                    (startTime == null || it["start_time"] == startTime) &&
                    (from == null || it["et_ms"] as Int > from) && (to == null || (it["st_ms"] as Int) < to)
            }.sortedWith(compareBy({ it["start_time"] as Long }, { it["st_ms"] as Int }))
        }
        val (page, size) = paging(req)
        json(200, mapOf("items" to items.drop((page - 1) * size).take(size), "total" to items.size))
    }

    route("GET", ApiConfig.PATH_CLASSIFY_LIST) { req ->
        val familyId = ownFamily(req, req.query["user_id"]?.toIntOrNull()) ?: return@route error(403, "不是该家庭成员")
        val start = req.query["start"]?.toLongOrNull()
        val end = req.query["end"]?.toLongOrNull()
        val list = synchronized(store) {
            store.classifies.filter {
                val t = it["start_time"] as Long
                it["user_id"] == familyId && it["is_deleted"] != 1 && (start == null || t >= start) && (end == null || t < end)
            }.sortedByDescending { it["start_time"] as Long }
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
}

/** The family id asked for, if it is the signed-in user's family. */
internal fun BackendStandIn.ownFamily(req: BackendStandIn.Request, asked: Any?): Int? {
    val id = (asked as? Number)?.toInt() ?: return null
    return synchronized(store) { id.takeIf { req.userId != null && store.familyOfUser[req.userId] == it } }
}

internal fun paging(req: BackendStandIn.Request): Pair<Int, Int> =
    (req.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1) to (req.query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 1000)

/** Segments (st ms, et ms, text) of a 16-bit PCM WAV file, or null if it is not one. */
private fun recognizeWav(bytes: ByteArray): List<Triple<Int, Int, String>>? {
    if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
    val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    val channels = header.getShort(22).toInt()
    val rate = header.getInt(24)
    if (header.getShort(34).toInt() != 16 || channels < 1 || rate <= 0) return null
    val samples = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val perSegment = rate * channels * SEGMENT_MS / 1000
    val total = samples.remaining()
    return (0 until total step perSegment).mapIndexed { i, offset ->
        val n = minOf(perSegment, total - offset)
        var sum = 0.0
        for (k in offset until offset + n) sum += samples.get(k).toDouble() * samples.get(k)
        val rms = sqrt(sum / n)
        val text = if (rms < 1) "第${i + 1}段：静音" else "第${i + 1}段：有声音，音量 ${"%.0f".format(20 * log10(rms / 32768))} dBFS"
        val st = (offset.toLong() * 1000 / (rate * channels)).toInt()
        val et = ((offset + n).toLong() * 1000 / (rate * channels)).toInt()
        Triple(st, et, text)
    }
}
