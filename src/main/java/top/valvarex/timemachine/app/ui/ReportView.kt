/*
 * Renders the daily report screen in Compose from the state that ReportViewModel exposes.
 * ReportView collects uiState and also feeds every emission of DailyAnalysisStore.dataFlow back
 * into the view model. When display data exists it shows an interaction overview card and a
 * category analysis section; otherwise it shows an empty state with a reload action. In the
 * category section a single pager state is the source of the selected category, and the donut
 * chart, the tab strip and the pages all read it. A top bar with a calendar button opens a date
 * dialog, or clears the chosen date.
 */
package top.valvarex.timemachine.app.ui

import android.util.Log
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.ASRDailyContent
import top.valvarex.timemachine.app.model.CategoryAnalysis
import top.valvarex.timemachine.app.model.MathStatistics
import top.valvarex.timemachine.app.util.CategoryColors
import top.valvarex.timemachine.app.util.DailyAnalysisStore
import top.valvarex.timemachine.app.util.DurationFormatter
import java.util.Date

@Composable
fun TabIndicatorView(
    items: List<CommunicationItem>,
    selectedType: String,
    onSelect: (String) -> Unit
) {
    Surface(
        shape = RoundedCornerShape(25.dp),
        color = Color.White,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.3f)),
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Row(
            modifier = Modifier
                .padding(2.dp)
                .fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tab gets weight(1f), so the tabs share the width equally. For the four items
            // from buildCommunicationStats, each tab takes a quarter of the bar after the 2dp
            // inner padding.
            items.forEach { item ->
                val interactionSource = remember { MutableInteractionSource() }
                // The selected tab is matched by its type key, not its index. A selectedType that
                // no item has leaves every tab transparent.
                val isSelected = item.type == selectedType

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(24.dp))
                        .background(if (isSelected) item.color else Color.Transparent)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) { onSelect(item.type) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item.name,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF2F2F2F)
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportView(
    modifier: Modifier = Modifier,
    extraBottomPadding: Boolean = false,
    viewModel: ReportViewModel = viewModel()
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val pullRefreshState = rememberPullToRefreshState()

    // Both effects are keyed on Unit, so each one starts once when ReportView enters composition
    // and does not restart on recomposition. It runs again only after the screen leaves
    // composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.initialize(context)
    }

    // The collection runs for as long as ReportView stays in composition. Each value the store
    // emits is handed to applyReportData, so the report can change without a pull to refresh.
    LaunchedEffect(Unit) {
        DailyAnalysisStore.dataFlow.collect { annotations ->
            viewModel.applyReportData(annotations)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ReportNavigationBar(
                title = uiState.navigationTitle,
                selectedDate = uiState.selectedDate,
                onCalendarClick = { viewModel.toggleCalendar() },
                onClearDate = { viewModel.refresh() }
            )

            // The spinner follows uiState.isRefreshing, not the pull gesture. It stays visible
            // until the view model clears that flag after fetchReport.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { viewModel.fetchReport() },
                state = pullRefreshState,
                modifier = Modifier.weight(1f)
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = if (extraBottomPadding) 100.dp else 20.dp)
                ) {
                    val displayData = uiState.displayData
                    // A non-null displayData yields two list items, the overview and the category
                    // section. A null one yields only the reload item.
                    if (displayData != null) {
                        item { TodayInteractionSection(data = displayData) }
                        item { CommunicationStatusSection(data = displayData) }
                    } else if (uiState.displayData == null) {
                        item { DailyContentActionItem(viewModel = viewModel) }
                    }
                }
            }
        }

        if (uiState.showCalendar) {
            // This log runs on every recomposition while the dialog is shown, not once per
            // opening.
            Log.d("ReportView", "Showing CustomCalendarDialog with ${uiState.calendarDates.size} dates")
            CustomCalendarDialog(
                onDismiss = { viewModel.toggleCalendar() },
                onSelect = { viewModel.selectDate(it) },
                dates = uiState.calendarDates,
                selectedDate = uiState.selectedDate?.time
            )
        }
    }
}

/**
 * Builds the four category entries in the fixed order A, B, C, D. The pager indices and the donut
 * selection depend on this order. percent is scaled by 100, so 0.25 becomes 25f. totalTime is
 * multiplied by 60000 and truncated with toInt before formatting, so 1.5 becomes 90000.
 */
fun buildCommunicationStats(stats: MathStatistics): List<CommunicationItem> {
    return listOf(
        CommunicationItem("A", "成长乐章", CategoryColors.colorFor("A"), stats.categoryA.percent * 100f, DurationFormatter.formatDuration((stats.categoryA.totalTime * 60000).toInt())),
        CommunicationItem("B", "孩子的光", CategoryColors.colorFor("B"), stats.categoryB.percent * 100f, DurationFormatter.formatDuration((stats.categoryB.totalTime * 60000).toInt())),
        CommunicationItem("C", "领航时刻", CategoryColors.colorFor("C"), stats.categoryC.percent * 100f, DurationFormatter.formatDuration((stats.categoryC.totalTime * 60000).toInt())),
        CommunicationItem("D", "沟通起点", CategoryColors.colorFor("D"), stats.categoryD.percent * 100f, DurationFormatter.formatDuration((stats.categoryD.totalTime * 60000).toInt()))
    )
}

/**
 * Returns null either when dailyAnalyzeDetails is null or when type is not one of A to D. Callers
 * treat both cases as an empty category.
 */
fun findCategoryAnalysis(data: ASRDailyContent, type: String): CategoryAnalysis? {
    return when (type) {
        "A" -> data.dailyAnalyzeDetails?.categoryA
        "B" -> data.dailyAnalyzeDetails?.categoryB
        "C" -> data.dailyAnalyzeDetails?.categoryC
        "D" -> data.dailyAnalyzeDetails?.categoryD
        else -> null
    }
}


@Composable
fun CommunicationStatusSection(data: ASRDailyContent) {
    val statistics = data.mathStatistics

    // The list is rebuilt only when the statistics object changes, not on every recomposition.
    val items = remember(statistics) { buildCommunicationStats(statistics) }

    val types = remember(items) { items.map { it.type } }
    // Because buildCommunicationStats always puts A first, this resolves to page 0. The fallback
    // to 0 covers a list without A.
    val initialPage = types.indexOf("A").takeIf { it >= 0 } ?: 0
    // The page count lambda reads items.size, which is 4 for the current list.
    val pagerState = rememberPagerState(initialPage = initialPage) { items.size }
    val scope = rememberCoroutineScope()

    // The selection is derived from the pager's current page, not stored separately. Swiping,
    // tapping a tab and tapping the donut therefore all update the same value. An out-of-range
    // page falls back to A.
    val selectedType = types.getOrNull(pagerState.currentPage) ?: "A"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(16.dp)
    ) {
        Text(
            text = "沟通状态分析",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )

        Spacer(modifier = Modifier.height(16.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            DonutChartView(
                list = items,
                selectedType = selectedType,
                onSelect = { type ->
                    val index = types.indexOf(type)
                    if (index >= 0) scope.launch { pagerState.animateScrollToPage(index) }
                }
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        TabIndicatorView(
            items = items,
            selectedType = selectedType,
            onSelect = { type ->
                val index = types.indexOf(type)
                if (index >= 0) scope.launch { pagerState.scrollToPage(index) }
            }
        )

        Spacer(modifier = Modifier.height(20.dp))

        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .heightIn(max = 5000.dp)
                .animateContentSize(),
            verticalAlignment = Alignment.Top
        ) { page ->
            val type = types.getOrNull(page) ?: "A"
            val item = findCategoryAnalysis(data, type)

            // The 200dp minimum height keeps short pages from collapsing the pager while it is
            // swiped.
            Column(modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 200.dp)) {
                if (item != null) {
                    // A summary that is null or empty skips both the block and its spacer, so no
                    // extra gap appears.
                    item.summary?.takeIf { it.isNotEmpty() }?.let { summary ->
                        ContentBlock(
                            icon = R.drawable.ic_summary,
                            iconTint = Color(0xFF985EFF),
                            title = "今日总结",
                            content = summary,
                            backgroundColor = Color(0xFFFFF0DE)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    item.keyPointsOfFocus?.takeIf { it.isNotEmpty() }?.let { points ->
                        KeyPointsBlock(
                            title = when (type) {
                                "B", "C" -> "亮点和建议"
                                "D" -> "今日建议"
                                else -> "今日亮点"
                            },
                            points = points
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The example block is shown only when example is non-null and its id parses
                    // as an Int. An id such as "12a" or an empty string skips the block with no
                    // error.
                    item.example?.id?.toIntOrNull()?.let { exampleId ->
                        ExampleBlock(
                            exampleId = exampleId,
                            selectedType = type,
                            suggestion = item.example!!.suggestion
                        )
                    }
                } else {
                    // An unknown category renders the per-type encouragement view instead of
                    // nothing.
                    TypeEmptyState(type = type)
                }
            }
        }
    }
}

@Composable
fun ContentBlock(
    icon: Int?,
    iconTint: Color,
    title: String,
    content: String,
    backgroundColor: Color
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF2F2F2F)
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The background is applied before the padding, so the tinted rounded box covers the 12dp
        // inset around the text.
        Text(
            text = content,
            fontSize = 13.sp,
            color = Color(0xFF5D5D5D),
            lineHeight = 20.sp,
            modifier = Modifier.fillMaxWidth().background(backgroundColor, RoundedCornerShape(12.dp)).padding(12.dp)
        )
    }
}

@Composable
fun KeyPointsBlock(title: String, points: List<String>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFF9800)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF2F2F2F)
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The list gets one bullet row per point, spaced 8dp apart. The caller passes only
            // non-empty lists, so the heading never stands alone.
            points.forEach { point ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "•",
                        fontSize = 13.sp,
                        color = Color(0xFFFF9800),
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    Text(
                        text = point,
                        fontSize = 13.sp,
                        color = Color(0xFF5D5D5D),
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

@Composable
fun ExampleBlock(exampleId: Int, selectedType: String, suggestion: String?) {
    // The navigator is read from a composition local, so ExampleBlock needs a provider above it in
    // the tree.
    val navigator = LocalScreenNavigator.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFF2D55)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "精选片段",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF2F2F2F)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The tapped item is passed to the navigator together with a lambda. The navigator
        // supplies onBack, and the lambda opens the audio detail with it.
        ClassifyExampleCellView(
            classId = exampleId,
            selectedType = selectedType,
            title = suggestion,
            onClick = { asr ->
                navigator { onBack ->
                    showAudioDetail(asr, onBack)
                }
            }
        )
    }
}

@Composable
fun StatItem(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, fontSize = 12.sp, color = Color(0xFF5D5D5D))
        Text(text = value, fontSize = 20.sp, fontWeight = FontWeight.Medium, color = Color(0xFFFF8A00))
    }
}

/**
 * Both states keep a white background and a 1dp border, transparent when unselected, so selected
 * and unselected tags are the same size.
 */
@Composable
fun SuggestionTag(text: String, selected: Boolean) {
    // The selected state uses one accent colour for both the text and the border.
    val textColor = if (selected) Color(0xFFFEAE4F) else Color(0xFF212121)
    val borderColor = if (selected) Color(0xFFFEAE4F) else Color.Transparent

    Text(
        text = text,
        fontSize = 12.sp,
        color = textColor,
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(34.dp))
            .border(1.dp, borderColor, RoundedCornerShape(34.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TodayInteractionSection(data: ASRDailyContent, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF0DE)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "今日互动概览",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF2F2F2F)
                )
            }
            // Both stat rows give each StatItem weight(1f), so the two columns line up across the
            // rows.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                StatItem(
                    label = "有效对话时长",
                    value = DurationFormatter.formatDuration((data.mathStatistics.totalTime * 60000).toInt()),
                    modifier = Modifier.weight(1f)
                )
                StatItem(
                    label = "积极互动占比",
                    value = "${data.mathStatistics.positiveIndex}%",
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                StatItem(
                    label = "家长积极指数",
                    value = String.format("%.1f", data.mathStatistics.parentAvgScore),
                    modifier = Modifier.weight(1f)
                )
                StatItem(
                    label = "孩子积极指数",
                    value = String.format("%.1f", data.mathStatistics.childAvgScore),
                    modifier = Modifier.weight(1f)
                )
            }
            val sensitivePeriods = data.growthHighlight.sensitivePeriods
            // An empty list emits no FlowRow. spacedBy adds its 16dp gap only between emitted
            // children, so no stray gap appears.
            if (sensitivePeriods.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Sensitive periods use the selected tag style. The high-frequency words below
                    // use the unselected style, which keeps the two groups visually apart.
                    sensitivePeriods.forEach { period ->
                        SuggestionTag(text = period, selected = true)
                    }
                }
            }
            val highFrequencyWords = data.growthHighlight.highFrequencyWords
            if (highFrequencyWords.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    highFrequencyWords.forEach { word ->
                        SuggestionTag(text = word, selected = false)
                    }
                }
            }
        }
    }
}

@Composable
fun TypeEmptyState(type: String) {
    // Destructures a Pair of message and drawable. Any type outside A to D gets the generic
    // no-data text and reuses the D image.
    val (message, iconRes) = when (type) {
        "A" -> "小插曲恰恰是关系升温的开始。试试多些鼓励，孩子的闪光点正等着您发现。" to R.drawable.empty_type_a
        "B" -> "看，孩子多么积极!也许您稍稍调整心情，就能让这份热情燃烧得更旺。" to R.drawable.empty_type_b
        "C" -> "您已倾注心力，孩子的回应需要更多耐心。最好的互动，有时藏在安静的陪伴和引导里。" to R.drawable.empty_type_c
        "D" -> "真棒!即使有情绪波动，您和孩子也能顺利度过。亲子同心，其利断金，为你们点赞！" to R.drawable.empty_type_d
        else -> "今日暂时没有数据" to R.drawable.empty_type_d
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 50.dp, bottom = 200.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(95.dp, 79.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(30.dp))
            Text(
                text = message,
                fontSize = 14.sp,
                color = if (type == "A") Color(0xFF2F2F2F) else Color(0xFFFF8A00)
            )
        }
        Spacer(modifier = Modifier.height(100.dp))
        Text(
            text = "今日暂时没有数据",
            fontSize = 14.sp,
            color = Color(0xFF757575)
        )
    }
}

@Composable
fun ReportNavigationBar(
    title: String,
    selectedDate: Date?,
    onCalendarClick: () -> Unit,
    onClearDate: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFEAE4F))
            .statusBarsPadding()
            .height(44.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.White.copy(alpha = 0.2f), CircleShape)
                    .clip(CircleShape)
                    .clickable {
                        // While a date is selected the button clears it instead of opening the calendar
                        if (selectedDate != null) onClearDate() else onCalendarClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.CalendarToday,
                    contentDescription = "Calendar",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
                // A small red dot on the top-end corner signals that a date is selected, which is
                // also when a tap clears it rather than opening the calendar.
                if (selectedDate != null) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(Color.Red, CircleShape)
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Spacer(modifier = Modifier.weight(1f))
            // This 36dp spacer mirrors the 36dp calendar button. Together with the two weighted
            // spacers, it keeps the title horizontally centred.
            Spacer(modifier = Modifier.size(36.dp))
        }
    }
}

/**
 * 没有报告数据时列表中的唯一一项：空报告状态视图，重新加载即再次拉取报告
 */
@Composable
fun DailyContentActionItem(viewModel: ReportViewModel) {
    ReportEmptyStateView(reloadAction = { viewModel.fetchReport() })
}
