/*
 * Draws a one-month calendar in a dialog where only days found in dates can be tapped. All
 * timestamps are reduced to local midnight with startOfDay, so marked, selected and drawn days
 * compare as equal longs. The shown month is held as the midnight of its first day and moved with
 * addMonths. daysOfMonth builds the cells for that month, and the grid pads the first week with
 * empty cells so day 1 falls under its weekday. Tapping a marked day reports that day's midnight
 * through onSelect; the dialog itself does not close.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Calendar

/**
 * 日历弹窗：按月显示，有数据的日期（dates 中任一时间戳所在的那天）带标记且可点选，
 * 选中后以那天零点（本地时区）的时间戳回调 onSelect
 */
@Composable
fun CustomCalendarDialog(
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit,
    dates: List<Long>,
    selectedDate: Long?
) {
    // Recomputed only when dates changes; several timestamps on the same day collapse into one
    // entry.
    val markedDays = remember(dates) { dates.map { startOfDay(it) }.toSet() }
    // Normalized the same way, so a selected time of 15:30 still matches that day's cell.
    val selectedDay = selectedDate?.let { startOfDay(it) }
    // 显示的月份：该月 1 日零点
    var monthStart by remember { mutableLongStateOf(startOfMonth(selectedDate ?: System.currentTimeMillis())) }
    // Recomputed only when the shown month changes.
    val days = remember(monthStart) { daysOfMonth(monthStart) }
    // Calendar for day 1 of the shown month, used for the title and for the weekday on which day 1
    // falls.
    val monthCal = Calendar.getInstance().apply { timeInMillis = monthStart }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Because monthStart is always the 1st, stepping never lands on a missing day:
                    // 1 March minus one month is 1 February.
                    IconButton(onClick = { monthStart = addMonths(monthStart, -1) }, content = CustomCalendarDialogSingletons.PreviousMonthIcon)
                    // Calendar.MONTH counts from 0, hence the +1 for display.
                    Text(
                        text = "${monthCal.get(Calendar.YEAR)}年${monthCal.get(Calendar.MONTH) + 1}月",
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF212121)
                    )
                    IconButton(onClick = { monthStart = addMonths(monthStart, 1) }, content = CustomCalendarDialogSingletons.NextMonthIcon)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Headers start on Sunday to match the padding below, where DAY_OF_WEEK is 1
                    // for Sunday.
                    listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                        Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = Color.Gray, fontSize = 12.sp)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // 第一周前面空出 1 日之前的星期位置
                val cells = List(monthCal.get(Calendar.DAY_OF_WEEK) - 1) { null } + days
                // A month whose 1st is a Wednesday gets 3 empty cells. With 31 days that makes 34
                // cells, so five rows, the last holding 6.
                cells.chunked(7).forEach { week ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        for (i in 0 until 7) {
                            // getOrNull turns the positions past the end of a short last week into
                            // empty boxes, keeping every row at 7 equal columns.
                            val day = week.getOrNull(i)
                            Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                                if (day != null) {
                                    // Cell timestamps are local midnights, the same form as
                                    // markedDays and selectedDay, so plain equality is enough.
                                    val marked = day.startOfDayTimestamp in markedDays
                                    val selected = day.startOfDayTimestamp == selectedDay
                                    Box(
                                        modifier = Modifier
                                            .size(36.dp)
                                            .background(if (selected) Color(0xFFFEAE4F) else Color.Transparent, CircleShape)
                                            .clickable(enabled = marked) { onSelect(day.startOfDayTimestamp) },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = day.day.toString(),
                                            color = when {
                                                selected -> Color.White
                                                marked -> Color(0xFF212121)
                                                else -> Color.LightGray
                                            },
                                            fontWeight = if (marked) FontWeight.Bold else FontWeight.Normal,
                                            fontSize = 14.sp
                                        )
                                        // The dot is left off the selected day, which already has
                                        // the filled circle.
                                        if (marked && !selected) {
                                            Box(
                                                modifier = Modifier
                                                    .align(Alignment.BottomCenter)
                                                    .padding(bottom = 3.dp)
                                                    .size(4.dp)
                                                    .background(Color(0xFFFEAE4F), CircleShape)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = CustomCalendarDialogSingletons.CloseButtonContent)
                }
            }
        }
    }
}

/** 本地时区当天零点 */
private fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
    // Clears the time-of-day fields in the default time zone; for example, 15:30:12.500 on a day
    // becomes 00:00:00.000 of that day.
    timeInMillis = time
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Returns day 1, at local midnight, of the month that contains time; the time is cleared first, so
 * only the day needs setting.
 */
private fun startOfMonth(time: Long): Long = Calendar.getInstance().apply {
    timeInMillis = startOfDay(time)
    set(Calendar.DAY_OF_MONTH, 1)
}.timeInMillis

/**
 * Adds months through Calendar, which also carries the year; for example, 1 December plus one
 * month is 1 January of the next year.
 */
private fun addMonths(monthStart: Long, months: Int): Long = Calendar.getInstance().apply {
    timeInMillis = monthStart
    add(Calendar.MONTH, months)
}.timeInMillis

/**
 * Returns one entry per day of the shown month, for example 29 for February in a leap year. Each
 * entry holds the day number, its Date and its midnight timestamp, taken from one Calendar that is
 * moved through the days starting at monthStart's midnight.
 */
private fun daysOfMonth(monthStart: Long): List<DayInfo> {
    val cal = Calendar.getInstance().apply { timeInMillis = monthStart }
    return (1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)).map { day ->
        cal.set(Calendar.DAY_OF_MONTH, day)
        DayInfo(day, cal.time, cal.timeInMillis)
    }
}
