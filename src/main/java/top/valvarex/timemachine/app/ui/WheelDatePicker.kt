/*
 * Shows a year, month and day picker as three snapping scroll wheels and reports the chosen date
 * as epoch milliseconds. WheelDatePicker reads year, month and day state from timeMillis. It
 * derives the valid day list from the selected year and month, and gives each list to a
 * WheelPicker as labelled strings. Each wheel reports the index of its top visible row, and the
 * parent maps that index back to a value. Any change to year, month or day rebuilds the date and
 * sends it out. The hour, minute and second of the sent value come from the current clock, not
 * from timeMillis.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

@Composable
fun WheelDatePicker(
    timeMillis: Long,
    onDateSelected: (Long) -> Unit
) {
    // This is only read into state at first composition, because the remember calls below have no
    // keys, so a later timeMillis does not move the wheels.
    val calendar = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
    val currentYear = Calendar.getInstance()[Calendar.YEAR]

    var selectedYear by remember { mutableStateOf(calendar[Calendar.YEAR]) }
    // Calendar.MONTH is zero-based, so the state holds 1 to 12 to match the months list and
    // labels; every write back to a Calendar subtracts 1.
    var selectedMonth by remember { mutableStateOf(calendar[Calendar.MONTH] + 1) }
    var selectedDay by remember { mutableStateOf(calendar[Calendar.DAY_OF_MONTH]) }

    // The list runs from 1900 through the current year, inclusive.
    val years = (1900..currentYear).toList()
    val months = (1..12).toList()
    
    // This is keyed on year and month, so the list is rebuilt when either one changes;
    // getActualMaximum gives 28 to 31, for example 1..29 for month 2 of a leap year.
    val daysInMonth by remember(selectedYear, selectedMonth) {
        derivedStateOf {
            val tempCal = Calendar.getInstance()
            // Day 1, so today's 29th to 31st does not roll a shorter month into the next one.
            tempCal[Calendar.DAY_OF_MONTH] = 1
            tempCal[Calendar.YEAR] = selectedYear
            tempCal[Calendar.MONTH] = selectedMonth - 1
            (1..tempCal.getActualMaximum(Calendar.DAY_OF_MONTH)).toList()
        }
    }

    // This runs on first composition and whenever the day list changes. If day 31 is selected and
    // the month becomes one with 30 days, the day is clamped to 30 before the date is sent.
    // Writing selectedDay here also starts the effect below, so the same date can reach
    // onDateSelected more than once.
    LaunchedEffect(daysInMonth) {
        // Clamp the day when the new month is shorter
        if (selectedDay > daysInMonth.last()) {
            selectedDay = daysInMonth.last()
        }

        val finalCal = Calendar.getInstance()
        // The three-argument Calendar.set changes only year, month and day, and keeps the time of
        // day from getInstance.
        finalCal[selectedYear, selectedMonth - 1] = selectedDay
        onDateSelected(finalCal.timeInMillis)
    }

    // This runs on first composition and after every change of any of the three values.
    LaunchedEffect(selectedYear, selectedMonth, selectedDay) {
        val finalCal = Calendar.getInstance()
        finalCal[selectedYear, selectedMonth - 1] = selectedDay
        onDateSelected(finalCal.timeInMillis)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        WheelPicker(
            items = years.map { "${it}年" },
            selectedIndex = years.indexOf(selectedYear).coerceAtLeast(0),
            onSelectionChanged = { index -> selectedYear = years[index] },
            modifier = Modifier.weight(1f)
        )
        WheelPicker(
            items = months.map { "${it}月" },
            selectedIndex = months.indexOf(selectedMonth).coerceAtLeast(0),
            onSelectionChanged = { index -> selectedMonth = months[index] },
            modifier = Modifier.weight(1f)
        )
        WheelPicker(
            items = daysInMonth.map { "${it}日" },
            selectedIndex = daysInMonth.indexOf(selectedDay).coerceAtLeast(0),
            onSelectionChanged = { index ->
                if (index < daysInMonth.size) {
                    selectedDay = daysInMonth[index]
                }
            },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun WheelPicker(
    items: List<String>,
    selectedIndex: Int,
    onSelectionChanged: (Int) -> Unit,
    visibleItemsCount: Int = 5,
    itemHeight: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    // The initial index only applies at first composition, so a later selectedIndex does not
    // scroll the list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    LaunchedEffect(listState) {
        // snapshotFlow sends the current index at once and then each distinct change, so the
        // selection updates during a scroll as well as after the snap.
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { index ->
                onSelectionChanged(index)
            }
    }

    // With the default of 5 visible rows this is 2. Padding of two 40dp rows above and below lets
    // even the first and last items rest in the middle row of the 200dp box.
    val halfVisibleItems = (visibleItemsCount - 1) / 2

    Box(
        modifier = modifier
            .height(itemHeight * visibleItemsCount)
            .fillMaxWidth()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight * halfVisibleItems),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = flingBehavior
        ) {
            items(items.size) { index ->
                val isSelected = index == listState.firstVisibleItemIndex

                val itemTextStyle = if (isSelected) {
                    TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.Black
                    )
                } else {
                    TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color.Gray.copy(alpha = 0.5f)
                    )
                }

                Box(
                    modifier = Modifier
                        .height(itemHeight)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = items[index],
                        style = itemTextStyle
                    )
                }
            }
        }

        // Lines framing the centered (selected) row
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.LightGray.copy(alpha = 0.5f))
            )

            // Two 1dp lines plus this spacer add up to exactly itemHeight, so the centered column
            // frames the middle row.
            Spacer(modifier = Modifier.height(itemHeight - 2.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.LightGray.copy(alpha = 0.5f))
            )
        }
    }
}
