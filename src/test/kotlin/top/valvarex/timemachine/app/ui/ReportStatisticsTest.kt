package top.valvarex.timemachine.app.ui

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import top.valvarex.timemachine.app.model.MathStatistics

class ReportStatisticsTest {
    /** The categories A–D of the server's statistics become the donut's items: share in percent, time from minutes. */
    @Test
    fun categoriesOfTheStatisticsBecomeDonutItemsInOrder() {
        // C is absent from the JSON yet still gets its item, at 0% and "0秒"; D's 5.5 minutes keeps
        // its fraction in the text.
        val json = """{"total_time":20,"A":{"percent":0.5,"total_time":10},"B":{"percent":0.25,"total_time":5},"D":{"percent":0.25,"total_time":5.5}}"""
        val items = buildCommunicationStats(Gson().fromJson(json, MathStatistics::class.java))

        assertEquals(listOf("A", "B", "C", "D"), items.map { it.type })
        assertEquals(listOf(50f, 25f, 0f, 25f), items.map { it.percent })
        assertEquals(listOf("10分钟", "5分钟", "0秒", "5.5分钟"), items.map { it.durationText })
    }
}
