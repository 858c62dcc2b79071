package top.valvarex.timemachine.app.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.resetMain
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.valvarex.timemachine.app.MainActivity
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

/** Sign-in and family onboarding, run through MainActivity against the backend stand-in as a new user. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginOnboardingTest {
    private val support = StandInTestSupport()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Toast texts, collected the way the app's toast overlay collects them. */
    private val toasts = CopyOnWriteArrayList<String>()
    /**
     * Nullable because the collector only exists between before() and after(); cancelling it there
     * keeps one test's toasts out of the next.
     */
    private var toastJob: Job? = null

    // The stand-in and fresh singletons are ready before the activity starts. The UI runs on the
    // real main looper, which the compose rule drives.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            support.start()
            // Undoes any test dispatcher installed with setMain, so Dispatchers.Main posts to the
            // real main looper that waitFor idles.
            Dispatchers.resetMain()
            // Granted through the shadow application so the voice-print page can record without a
            // permission prompt.
            shadowOf(support.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Collects on Dispatchers.Default rather than the main thread, so toasts are gathered
            // even while the test thread is blocked and the main looper is not being idled.
            toastJob = CoroutineScope(Dispatchers.Default).launch {
                ToastManager.sharedToastFlow.collect { toasts.add(it.message) }
            }
        }

        override fun after() {
            toastJob?.cancel()
            support.stop()
        }
    }).around(compose)

    private val phone = "13800000001"

    /**
     * Matches a node that both accepts text input and carries the label, so plain text with the
     * same words elsewhere on the screen is not picked.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** Waits for [condition], letting the main looper run what background work posts to it. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Without this idle, callbacks posted to the main looper by background threads would not
        // run, and the condition would never become true.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Used after closing a dialog, so the next click lands on the page and not on a dialog that is
     * still fading out.
     */
    private fun waitForNoText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun signIn() {
        field("请输入手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        waitFor { support.server.sentCodes(phone).isNotEmpty() }
        field("请输入验证码").performTextInput(support.server.sentCodes(phone).first())
        compose.onNodeWithText("登录").performClick()
        waitFor { toasts.any { it.startsWith("登录") } }
    }

    /** Own role 爸爸, two children, 奶奶 at home. */
    private fun chooseFamily() {
        // The own role is an icon matched by content description, while members at home are chips
        // matched by their text.
        compose.onNodeWithContentDescription("爸爸").performClick()
        // Choosing 2个 is what makes the first child page offer 下一个孩子 instead of 下一步.
        compose.onNodeWithText("2个").performClick()
        compose.onNodeWithText("奶奶").performClick()
        compose.onNodeWithText("下一步").performClick()
        waitForText("宝宝信息")
    }

    /**
     * Male needs no click, since 小明 is never switched yet becomes 儿子. Pressing OK on the date
     * picker without changing anything keeps its preset day, which the member checks expect to be
     * today. A null focus picks no focus chip.
     */
    private fun enterChild(name: String, female: Boolean, focus: String?) {
        field("请输入宝宝昵称").performTextInput(name)
        if (female) compose.onNodeWithContentDescription("女").performScrollTo().performClick()
        compose.onNodeWithText("请选择日期").performScrollTo().performClick()
        waitForText("选择生日")
        compose.onNodeWithText("OK").performClick()
        // Waits for the picker to close so the following scroll and clicks reach the page beneath
        // it.
        waitForNoText("选择生日")
        if (focus != null) compose.onNodeWithText(focus).performScrollTo().performClick()
    }

    private fun enterChildren() {
        enterChild("小明", female = false, focus = "专注力")
        compose.onNodeWithText("下一个孩子").performClick()
        enterChild("小红", female = true, focus = null)
        // The family page below the child page has a 下一步 button too.
        compose.onAllNodesWithText("下一步").onLast().performClick()
        waitForText("专属音色名片")
    }

    @Test
    fun newUserGetsCodeSignsInAndLandsInOnboarding() {
        // Clicked with the phone field still empty.
        compose.onNodeWithText("获取验证码").performClick()
        // A non-editable node with the prompt text must appear besides the field's own hint.
        compose.onNode(hasText("请输入手机号") and !hasSetTextAction()).assertExists()
        waitFor { "请输入手机号" in toasts }
        // No code was requested for an empty number, so the refusal happens before any request is
        // sent.
        assertTrue(support.server.sentCodes("").isEmpty())

        signIn()

        // A new user lands on 家庭信息: logged in, but registration is not yet complete.
        waitForText("家庭信息")
        val tokens = TokenManager.getInstance(support.context)
        assertTrue(tokens.loggedInFlow.value)
        assertFalse(tokens.isRegistrationCompleted())
    }

    @Test
    fun ownRoleChildrenAndMembersLeadToChildInfo() {
        signIn()
        waitForText("家庭信息")

        chooseFamily()

        // Two children: the first page offers the next child rather than the next step.
        compose.onNodeWithText("下一个孩子").assertExists()
    }

    @Test
    fun ownRoleEarlierTickedAsAMemberIsNotAddedAgain() {
        signIn()
        waitForText("家庭信息")
        // 爸爸 ticked as someone at home while the own role is still 妈妈, then taken as own role.
        compose.onNode(hasText("爸爸") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("爸爸").performClick()
        compose.onNodeWithText("下一步").performClick()
        waitForText("宝宝信息")
        enterChild("小明", female = false, focus = null)
        compose.onAllNodesWithText("下一步").onLast().performClick()
        waitForText("专属音色名片")

        // 爸爸 appears once, as the own role, even though it had also been ticked as a member at
        // home.
        assertEquals(listOf("爸爸", "儿子"), FamilyMemberManager.getInstance(support.context).membersFlow.value.map { it.role })
    }

    @Test
    fun childDetailsBecomeMembersToEnroll() {
        signIn()
        waitForText("家庭信息")
        chooseFamily()

        enterChildren()

        val members = FamilyMemberManager.getInstance(support.context).membersFlow.value
        // Members are ordered as own role, then children in the order entered, then members at
        // home.
        assertEquals(listOf("爸爸", "儿子", "女儿", "奶奶"), members.map { it.role })
        // The birthday is today because the picker's preset day was accepted; the format must
        // match how the member stores it.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // members[1] is the first child, 小明, carrying the focus area chosen for him.
        assertEquals(listOf("小明", today, "专注力"), members[1].let { listOf(it.nickname, it.birthday, it.attention) })
        assertEquals("小红", members[2].nickname)
        // The voice-print page labels a child by role with the nickname in brackets.
        compose.onNodeWithText("女儿(小红)").assertExists()
    }

    @Test
    fun pressAndHoldRecordsAVoicePrintThatReachesTheServerAsAnUploadedObject() {
        // Set before signing in, so the app's recorder reads from the test microphone.
        support.useTestMicrophone()
        signIn()
        waitForText("家庭信息")
        chooseFamily()
        enterChildren()

        // The take is kept only when the press lasts at least one second of wall-clock time; the
        // timer starts with the frame after the press.
        compose.mainClock.autoAdvance = false
        // Finger down on the first press-to-record button, which belongs to the first member, 爸爸.
        compose.onAllNodesWithText("长按朗读任意一句话")[0].performTouchInput { down(center) }
        // Delivers the frame after the press, which starts the take's timer.
        compose.mainClock.advanceTimeByFrame()
        // Real time passes here: 1300 ms of wall clock, 300 ms more than the one-second minimum.
        Thread.sleep(1300)
        // Moves the paused compose clock on as well, so frame-driven state does not lag behind the
        // wall clock when the finger lifts.
        compose.mainClock.advanceTimeBy(300)
        compose.onAllNodesWithText("长按朗读任意一句话")[0].performTouchInput { up() }
        // Turned back on, otherwise the later waitUntil calls would see no frames advance.
        compose.mainClock.autoAdvance = true

        val manager = FamilyMemberManager.getInstance(support.context)
        // Only the own role's first voice print is awaited, because it was that member's button
        // that was held.
        waitFor { manager.membersFlow.value.first().voicePrint1 != null }
        assertEquals("爸爸", manager.membersFlow.value.first { it.voicePrint1 != null }.role)
        // Exactly one member is marked Recorded: the single take was not duplicated across
        // members.
        assertEquals(1, compose.onAllNodesWithContentDescription("Recorded").fetchSemanticsNodes().size)

        compose.onNodeWithText("完成注册").performClick()
        // 完成注册 asks for confirmation; 继续 accepts it.
        compose.onNodeWithText("继续").performClick()
        waitFor { TokenManager.getInstance(support.context).isRegistrationCompleted() }

        // The server holds the URL of the uploaded recording (an object in the OSS stand-in), with its features.
        val father = synchronized(support.server.store) {
            support.server.store.membersOf(support.server.store.families.keys.single()).single { it["role"] == "爸爸" }
        }
        val url = father["voice_print_1"] as String
        val key = support.server.oss.objects.keys.single()
        // The URL is the assertion message, so a failure shows it; it must point at the one stored
        // object by ending with its key.
        assertTrue(url, url.startsWith("http") && url.endsWith(key))
        // More than 44 bytes means the object holds more than a bare WAV header.
        assertTrue(support.server.oss.objects.getValue(key).size > 44)
        // Features extracted from the recording are saved on the member next to the URL.
        assertTrue((father["voice_features"] as List<*>).isNotEmpty())
    }

    @Test
    fun pressSlidSidewaysOffTheRecordButtonStopsOnRelease() {
        support.useTestMicrophone()
        signIn()
        waitForText("家庭信息")
        chooseFamily()
        enterChildren()

        // The button (174 dp wide) is centred on its label; the finger leaves it by its right edge
        // after moving 2 dp, less than the drag slop.
        val button = compose.onAllNodesWithText("长按朗读任意一句话")[0]
        button.performTouchInput {
            // 87 dp is half the 174 dp width, so edge is the button's right edge. The finger goes
            // down 1 dp inside it and moves to 1 dp outside it: a 2 dp move that never starts a
            // drag.
            val edge = center.x + 87.dp.toPx()
            down(Offset(edge - 1.dp.toPx(), center.y))
            moveTo(Offset(edge + 1.dp.toPx(), center.y))
        }
        // The cancel hint shows that recording really started before the finger left the button.
        waitForText("手指上滑，取消录音")
        button.performTouchInput { up() }

        waitForNoText("手指上滑，取消录音")
        // After release off the button, the recorder reports it is no longer recording.
        assertFalse(AudioRecordManager.getInstance(support.context).getRecordingStateFlow().value)
    }

    @Test
    fun completingRegistrationSavesMembersAndLeavesOnboarding() {
        signIn()
        waitForText("家庭信息")
        chooseFamily()
        enterChildren()

        val welcomeRequests = CopyOnWriteArrayList<String>()
        // Overrides the welcome route to record each request body and answer 503, so the test can
        // show that registration still completes when this call fails.
        support.server.route("POST", ApiConfig.PATH_WELCOME) { req ->
            welcomeRequests.add(req.body)
            support.server.error(503, "unavailable")
        }

        compose.onNodeWithText("完成注册").performClick()
        compose.onNodeWithText("继续").performClick()

        waitForNoText("专属音色名片")
        waitFor { welcomeRequests.isNotEmpty() }
        // single() also checks that the welcome request was sent only once.
        assertTrue(welcomeRequests.single().contains("小明") && welcomeRequests.single().contains("小红"))
        val familyId = synchronized(support.server.store) { support.server.store.families.keys.single() }
        val saved = synchronized(support.server.store) { support.server.store.membersOf(familyId).map { it["role"] to it["nickname"] } }
        // Only children have nicknames; the adults are saved with null ones, in the same order as
        // on the phone.
        assertEquals(listOf("爸爸" to null, "儿子" to "小明", "女儿" to "小红", "奶奶" to null), saved)
        assertTrue(TokenManager.getInstance(support.context).isRegistrationCompleted())
        // No 登录 text anywhere means the app did not fall back to the login screen.
        assertTrue(compose.onAllNodesWithText("登录").fetchSemanticsNodes().isEmpty())
        // The tab bar follows, on the record tab.
        waitForText("AI助手")
        waitForText("暂无内容")
    }

    @Test
    fun userAgreementAndPrivacyPolicyOpenFromLoginLinks() {
        // Both links on the login screen open full text pages; 返回 leaves the first one before the
        // second is opened.
        compose.onNodeWithText("《用户协议》").performClick()
        waitForText("1. 协议的接受")
        compose.onNodeWithContentDescription("返回").performClick()
        waitForNoText("1. 协议的接受")

        compose.onNodeWithText("《隐私政策》").performClick()
        waitForText("1. 信息收集")
    }

    @Test
    fun secondStartWithValidTokenSkipsLogin() {
        TokenManager.getInstance(support.context).apply {
            saveAuthResponse(support.login(phone))
            setRegistrationCompleted(true)
        }
        // A new process: the singletons are read back from storage.
        TokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

        compose.activityRule.scenario.recreate()
        compose.waitForIdle()

        // No 获取验证码 button means the login screen was skipped.
        assertTrue(compose.onAllNodesWithText("获取验证码").fetchSemanticsNodes().isEmpty())
        assertTrue(TokenManager.getInstance(support.context).loggedInFlow.value)
    }

    @Test
    fun startWithTokenButUnfinishedRegistrationResumesOnboarding() {
        // Same as above but without setRegistrationCompleted, so the app must go back into
        // onboarding instead of the tabs.
        TokenManager.getInstance(support.context).saveAuthResponse(support.login(phone))
        TokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

        compose.activityRule.scenario.recreate()

        waitForText("家庭信息")
    }

    @Test
    fun returningUserWithFamilySkipsOnboarding() {
        // The family was set up earlier (e.g. on another device).
        val token = support.login(phone).accessToken
        // Creates the family over HTTP with the user's own token before the app signs in, so the
        // server already knows the family.
        val conn = URL(ApiConfig.createFamilyUrl()).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write("""{"role":"妈妈"}""".toByteArray()) }
        // 200 confirms the family exists before the UI part starts.
        assertEquals(200, conn.responseCode)

        signIn()

        // After signing in, the app finds the existing family, skips 家庭信息, marks registration
        // complete and loads the server's members: here only 妈妈.
        waitForNoText("获取验证码")
        assertTrue(compose.onAllNodesWithText("家庭信息").fetchSemanticsNodes().isEmpty())
        assertTrue(TokenManager.getInstance(support.context).isRegistrationCompleted())
        assertEquals(listOf("妈妈"), FamilyMemberManager.getInstance(support.context).membersFlow.value.map { it.role })
    }

    @Test
    fun wrongCodeIsRefusedWithTheServerMessage() {
        field("请输入手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        waitFor { support.server.sentCodes(phone).isNotEmpty() }
        field("请输入验证码").performTextInput("000000".takeIf { it !in support.server.sentCodes(phone) } ?: "999999")
        compose.onNodeWithText("登录").performClick()

        // The server's error text is shown after the 登录失败 prefix, and no session is stored.
        waitForText("登录失败: 验证码错误")
        assertFalse(TokenManager.getInstance(support.context).loggedInFlow.value)
    }
}
