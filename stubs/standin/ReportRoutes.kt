// Part of the backend stand-in (BackendStandIn registers these routes): the report tab's daily
// analysis, computed from the records the stand-in holds (store.classifies, see RecordsStandIn.kt),
// not canned:
//   GET /daily_analysis[?date=yyyy-MM-dd]  DailyAnalysisResponse for that day (no date: the newest
//       day with records); data is null when the day has no records. Per category (TYPE A–D): share
//       and minutes of the recorded time, summary (the records' SMR), key points (their PRR/CRR),
//       example (the longest record). Scores are the means of the numeric PRS/CRS, highlights the
//       counts of SENSITIVE_PERIODS and KEY_WORDS.
//   GET /calendar/asr_daily?family_id=  {start_times}: the start of every record of the family
//   GET /classify/id/{id}  one record of the signed-in user's family
// Days are cut in the JVM's default time zone, as the app's DateFormatter does.
package standin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.valvarex.timemachine.app.util.ApiConfig

internal fun BackendStandIn.registerReportRoutes() {
    route("GET", ApiConfig.PATH_DAILY_ANALYSIS) { req ->
        val records = familyRecords(req.userId!!)
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = req.query["date"]?.takeIf { it.isNotEmpty() }
            ?: records.maxOfOrNull { startOf(it) }?.let { dayFormat.format(Date(it)) }
        val ofDay = records.filter { day != null && dayFormat.format(Date(startOf(it))) == day }
        ok(if (ofDay.isEmpty()) null else dailyAnalysis(day!!, ofDay))
    }

    route("GET", ApiConfig.ApiEndpoint.ASR_DAILY.path) { req ->
        val familyId = req.query["family_id"]?.toIntOrNull()
        val own = synchronized(store) { store.familyOfUser[req.userId] }
        if (familyId == null || familyId != own) return@route error(403, "不是该家庭成员")
        ok(mapOf("start_times" to familyRecords(req.userId!!).map { startOf(it) }.sorted()))
    }

    route("GET", "${ApiConfig.PATH_CLASSIFY_BY_ID}/{id}") { req ->
        val id = req.pathParams["id"]?.toIntOrNull()
        familyRecords(req.userId!!).find { (it["id"] as? Number)?.toInt() == id }?.let { ok(it) } ?: error(404, "记录不存在")
    }
}

/** Copies of the undeleted records of [userId]'s family. */
private fun BackendStandIn.familyRecords(userId: Int): List<Map<String, Any?>> = synchronized(store) {
    val familyId = store.familyOfUser[userId] ?: return emptyList()
    store.classifies.filter { (it["user_id"] as? Number)?.toInt() == familyId && it["is_deleted"] != 1 }.map { HashMap(it) }
}

private fun startOf(record: Map<String, Any?>): Long =
    (record["start_time"] as Number).toLong() + ((record["st"] as? Number)?.toLong() ?: 0L)

private fun minutesOf(record: Map<String, Any?>): Double =
    (((record["et"] as? Number)?.toLong() ?: 0L) - ((record["st"] as? Number)?.toLong() ?: 0L)) / 60000.0

private fun scoreMean(records: List<Map<String, Any?>>, key: String): Double =
    records.mapNotNull { it[key]?.toString()?.toDoubleOrNull() }.takeIf { it.isNotEmpty() }?.average() ?: 0.0

@Suppress("UNCHECKED_CAST")
private fun counts(records: List<Map<String, Any?>>, key: String): List<Map<String, Double>> {
    val words = records.flatMap { (it[key] as? List<*>)?.map { w -> w.toString() } ?: emptyList() }
    return if (words.isEmpty()) emptyList() else listOf(words.groupingBy { it }.eachCount().mapValues { it.value.toDouble() })
}

private fun dailyAnalysis(day: String, records: List<Map<String, Any?>>): Map<String, Any?> {
    val total = records.sumOf { minutesOf(it) }
    val byType = "ABCD".map { it.toString() }.associateWith { t -> records.filter { (it["TYPE"] ?: "D") == t } }
    val stats = byType.mapValues { (_, list) ->
        val minutes = list.sumOf { minutesOf(it) }
        mapOf("percent" to if (total > 0) minutes / total else 0.0, "total_time" to minutes)
    }
    val details = byType.filterValues { it.isNotEmpty() }.mapValues { (_, list) ->
        val example = list.maxByOrNull { minutesOf(it) }!!
        mapOf(
            "summary" to list.mapNotNull { (it["SMR"] as? String)?.takeIf { s -> s.isNotEmpty() } }.joinToString("；"),
            "key_points_of_focus" to list.flatMap { listOf(it["PRR"], it["CRR"]) }.mapNotNull { (it as? String)?.takeIf { s -> s.isNotEmpty() } },
            "example" to mapOf("id" to (example["id"] as Number).toInt().toString(), "suggestion" to (example["PRR"] ?: example["SMR"]))
        )
    }
    return mapOf(
        "date" to day,
        "math_statistics" to mapOf(
            "total_time" to total,
            "positive_index" to Math.round((stats.getValue("A")["percent"] as Double) * 100).toInt(),
            "parent_avg_score" to scoreMean(records, "PRS"),
            "child_avg_score" to scoreMean(records, "CRS")
        ) + stats,
        "growth_highlight" to mapOf(
            "sensitive_periods" to counts(records, "SENSITIVE_PERIODS"),
            "high_frequency_words" to counts(records, "KEY_WORDS")
        ),
        "daily_analyze_details" to details
    )
}
