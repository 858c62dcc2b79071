/*
 * Tests the report tab against records put straight into the server's store, without going through
 * recording. setUp starts the server, clears the process-wide DailyAnalysisStore through
 * reflection, logs in and creates a family member whose id record() writes into each record. Each
 * test inserts records, shows ReportView inside ScreenStackHost and polls the semantics tree for
 * texts for up to 10 seconds. Along the way the tests check the totals and shares, the caches, the
 * calendar, the donut taps, pull to refresh, and the featured example card with its detail page.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.DailyAnalysisCacheManager
import top.valvarex.timemachine.app.util.DailyAnalysisStore
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ReportCacheManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CountDownLatch

/** The report tab, signed in on the backend stand-in, whose analysis is computed from the records it holds. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReportViewTest {
    @get:Rule val compose = createComposeRule()
    private val support = StandInTestSupport()
    /**
     * Set to -1 until setUp reads the created member's family id.
     */
    private var familyId = -1
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    @Before fun setUp() {
        support.start()
        // The store is a process-wide object: start each test with nothing shown, and not waiting on
        // a fetch an earlier test left to its stopped stand-in (new fetches are dropped meanwhile).
        DailyAnalysisStore::class.java.getDeclaredField("mutableDataFlow").apply { isAccessible = true }
            .get(DailyAnalysisStore).let { @Suppress("UNCHECKED_CAST") (it as MutableStateFlow<Any?>).value = null }
        // Without resetting this flag, a fetch flag left set by an earlier test would make this
        // test's first fetch get dropped.
        DailyAnalysisStore::class.java.getDeclaredField("isFetching").apply { isAccessible = true }.setBoolean(DailyAnalysisStore, false)
        runBlocking {
            TokenManager.getInstance(support.context).saveAuthResponse(support.login())
            val manager = FamilyMemberManager.getInstance(support.context)
            manager.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
            familyId = manager.getCurrentFamilyId()
        }
        // The view model and the store run on the main looper the test rule drives, as in the app.
        Dispatchers.resetMain()
    }

    @After fun tearDown() = support.stop()

    /** An analysed record as the backend keeps it. */
    private fun record(start: Long, minutes: Int, type: String, smr: String, prr: String? = null, words: List<String>? = null, periods: List<String>? = null) =
        synchronized(support.server.store) {
            // Ids are taken from nextId under the store's lock, so they stay unique. "et" is the
            // length in milliseconds, for example 10 minutes gives 600000, and 0 minutes gives a
            // record with no length.
            val id = support.server.store.nextId++
            support.server.store.classifies.add(
                mutableMapOf(
                    "id" to id, "user_id" to familyId, "start_time" to start, "st" to 0, "et" to minutes * 60000,
                    "SMR" to smr, "TYPE" to type, "PRR" to prr, "PRS" to "4", "CRS" to "5",
                    "KEY_WORDS" to words, "SENSITIVE_PERIODS" to periods, "is_deleted" to 0
                )
            )
            // The new record's id is returned, so a test can match requests for it.
            id
        }

    private fun showReport() = compose.setContent {
        // ScreenStackHost provides LocalScreenNavigator, so pages the report pushes, such as a
        // record's detail, can appear.
        ScreenStackHost { ReportView(Modifier, extraBottomPadding = true) }
    }

    /**
     * Matches any node that contains the text, since labels may hold it as part of a longer
     * string.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A text that is laid out on screen, not just composed ahead on another pager page. */
    private fun waitUntilShown(text: String) = compose.waitUntil(10_000) {
        // assertIsDisplayed throws while the node is off screen, and runCatching turns that into
        // the boolean waitUntil needs.
        runCatching { compose.onNodeWithText(text).assertIsDisplayed() }.isSuccess
    }

    /**
     * Scrolls the first scrollable node to its top first, so the downward swipe starts a refresh
     * instead of scrolling the list.
     */
    private fun pullToRefresh() = compose.onAllNodes(hasScrollAction())[0].run {
        performScrollToIndex(0)
        performTouchInput { swipeDown() }
    }

    @Test
    fun showsTodaysAnalysisCachesItAndReloadsOnPull() {
        val now = System.currentTimeMillis()
        // Today's records add up to 10 + 5 + 5 = 20 minutes, so category A's share is 10 / 20 =
        // 50%.
        record(now, 10, "A", "一起搭积木", "妈妈耐心引导", listOf("积木"), listOf("秩序敏感期"))
        record(now, 5, "B", "孩子讲故事")
        record(now, 5, "D", "睡前聊天")
        showReport()

        waitForText("今日互动概览")
        compose.onNodeWithText("20分钟").assertExists()
        compose.onNodeWithText("50%").assertExists()
        compose.onNodeWithText("4.0").assertExists()
        compose.onNodeWithText("秩序敏感期").assertExists()
        compose.onNodeWithText("积木").assertExists()
        compose.onNodeWithText("今日总结").assertExists()
        compose.onAllNodesWithText("一起搭积木")[0].assertExists()
        // The category tabs turn the pager to that category's analysis.
        compose.onNodeWithText("孩子的光").performScrollTo().performClick()
        waitForText("孩子讲故事")

        val today = Date(now)
        // After the report loads, the daily analysis cache holds today's formatted date and the
        // report cache has an entry for today and this family.
        assertEquals(DateFormatter.formatDate(today), DailyAnalysisCacheManager.loadLatest(support.context)?.data?.date)
        assertNotNull(ReportCacheManager.loadReportData(support.context, today, familyId))

        // Adding 20 minutes of C makes the total 40 minutes, so A's share drops to 10 / 40 = 25%,
        // which the refresh has to show.
        record(now, 20, "C", "整理房间")
        pullToRefresh()
        waitForText("40分钟")
        compose.onNodeWithText("25%").assertExists()
    }

    @Test
    fun anotherDayIsPickedInTheCalendarWhoseDaysWithDataAreMarked() {
        val now = System.currentTimeMillis()
        // The other day is exactly 24 hours earlier, which is yesterday by the clock.
        val other = Calendar.getInstance().apply { timeInMillis = now - day }
        record(now, 10, "A", "今天搭积木")
        record(other.timeInMillis, 8, "C", "昨天整理房间")
        showReport()

        waitForText("今天搭积木")
        compose.onNodeWithContentDescription("Calendar").performClick()
        waitForText("月")
        // When today is the 1st, yesterday falls in the previous month, so the calendar is stepped
        // back one month.
        if (other.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            compose.onNodeWithContentDescription("Previous Month").performClick()
        }
        val dayCell = hasText(other.get(Calendar.DAY_OF_MONTH).toString()) and hasClickAction()
        // The marks come with the calendar's record days from the server.
        compose.waitUntil(10_000) { compose.onAllNodes(dayCell and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Picks a day from 1 to 3 that is neither today nor the other day; for example, with today
        // the 2nd and the other day the 1st, it picks 3. That day has no records, so it must be
        // disabled.
        val unmarked = (1..3).first { it != today && it != other.get(Calendar.DAY_OF_MONTH) }
        compose.onNode(hasText(unmarked.toString()) and hasClickAction()).assertIsNotEnabled()
        compose.onNode(dayCell).performClick()

        // The header shows the picked date as month then day; Calendar.MONTH counts from 0, hence
        // the +1.
        waitForText("${other.get(Calendar.MONTH) + 1}月${other.get(Calendar.DAY_OF_MONTH)}日")
        // Yesterday's only record lasts 8 minutes.
        waitForText("8分钟")
        compose.onNodeWithText("领航时刻").performScrollTo().performClick()
        waitForText("昨天整理房间")
    }

    @Test
    fun pickedDayWhoseAnalysisHasNoTimeEndsItsLoading() {
        val now = System.currentTimeMillis()
        record(now, 10, "A", "今天搭积木")
        // The day before has only a record too short to count: its analysis has no time in it.
        record(now - day, 0, "D", "打个招呼")
        // The view model is created here so the test can call selectDate and read its uiState
        // directly.
        val viewModel = ReportViewModel()
        compose.setContent { ScreenStackHost { ReportView(Modifier, extraBottomPadding = true, viewModel = viewModel) } }
        waitForText("今天搭积木")

        compose.runOnIdle { viewModel.selectDate(now - day) }
        val picked = DateFormatter.formatDate(Date(now - day))
        // Passes only once the store holds the picked day's data and loading has ended; if
        // isLoading stays true, the wait times out.
        compose.waitUntil(10_000) { compose.runOnIdle { DailyAnalysisStore.dataFlow.value?.date == picked && !viewModel.uiState.value.isLoading } }
    }

    @Test
    fun donutSlicesFollowTheRefreshedReportAllRoundTheRing() {
        // A tap on the ring, placed from the donut's centre (under the section title) in dp.
        fun tapRing(dx: Int, dy: Int) {
            val title = compose.onNodeWithText("沟通状态分析").fetchSemanticsNode().boundsInRoot
            // The x offset is measured from the middle of the root, and the y offset from 16 + 90
            // dp below the title; for (55, 55) that is 55 dp right and 161 dp below the title's
            // bottom.
            compose.onRoot().performTouchInput { click(Offset(width / 2f + dx.dp.toPx(), title.bottom + (16 + 90 + dy).dp.toPx())) }
        }
        val now = System.currentTimeMillis()
        record(now, 10, "A", "一起搭积木")
        showReport()
        waitForText("10分钟")
        // Index 1 of the scrolling list brings the donut section into view.
        compose.onAllNodes(hasScrollAction())[0].performScrollToIndex(1)
        // The whole ring is A's, already selected: this replays the animation.
        tapRing(55, 55)

        record(now, 10, "B", "孩子讲故事", "多听孩子说")
        record(now, 10, "C", "整理房间")
        // Four categories of 10 minutes each make a total of 40 minutes, a quarter each.
        record(now, 10, "D", "睡前聊天", "睡前多陪伴")
        pullToRefresh()
        waitForText("40分钟")
        compose.onAllNodes(hasScrollAction())[0].performScrollToIndex(1)
        // Each category now has a quarter: lower right is B's, upper left D's.
        tapRing(55, 55)
        // The tapped slice's content sits on a pager page, so the test waits until it is actually
        // laid out on screen.
        waitUntilShown("亮点和建议")
        tapRing(-60, -60)
        waitUntilShown("今日建议")
    }

    @Test
    fun featuredExampleReplacedWhileItLoadsShowsNoError() {
        val now = System.currentTimeMillis()
        val first = record(now, 10, "A", "讨论晚饭")
        val firstHeld = CountDownLatch(1)
        val secondHeld = CountDownLatch(1)
        // Every request for a record by id blocks on a latch: the first record's id on firstHeld,
        // any other id on secondHeld. This lets the test choose the order in which the responses
        // arrive.
        support.server.route("GET", "${ApiConfig.PATH_CLASSIFY_BY_ID}/{id}") { req ->
            val id = req.pathParams.getValue("id").toInt()
            (if (id == first) firstHeld else secondHeld).await()
            support.server.ok(synchronized(support.server.store) { support.server.store.classifies.first { it["id"] == id } })
        }
        showReport()
        // The card stays on its loading text while the first record's request is held.
        waitForText("加载精选片段")
        // After the refresh, the featured card switches to this 20-minute record, and the total
        // becomes 30 minutes.
        record(now, 20, "A", "一起读绘本")
        pullToRefresh()
        waitForText("30分钟")

        // The first example's load ends after the refreshed report has switched the card to the second.
        firstHeld.countDown()
        // Gives the first, now stale, response time to arrive; the card must stay on the loading
        // text for the second record instead of showing an error.
        Thread.sleep(1000)
        compose.onNodeWithText("加载精选片段...").assertExists()
        secondHeld.countDown()
        // Once the second response is released, the card shows the second record's summary and
        // becomes clickable.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("一起读绘本") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dayWithoutDataShowsTheEmptyState() {
        // Shows the report without inserting any records, so today has no data.
        showReport()

        waitForText("亲子沟通分析模型")
        compose.onNodeWithText("今日互动概览").assertDoesNotExist()
    }

    @Test
    fun featuredExampleOpensItsRecord() {
        val now = System.currentTimeMillis()
        record(now, 3, "A", "讨论晚饭")
        // Of the two A records, the 12-minute one is the one the featured card shows.
        record(now, 12, "A", "一起读绘本", "先听孩子说完")
        showReport()

        compose.waitUntil(10_000) { compose.onAllNodes(hasText("一起读绘本") and hasClickAction(), useUnmergedTree = false).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("一起读绘本") and hasClickAction()).performScrollTo().performClick()
        // The click pushes the record's page through the navigator that ScreenStackHost provides.
        waitForText("深度对话")
    }
}
