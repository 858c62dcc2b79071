package top.valvarex.timemachine.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.SmartImage

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val tab = RecordTabSupport()

    @Before fun setUp() = tab.start()
    @After fun tearDown() = tab.stop()

    /** Lets the main looper run (network results, player) until [condition] holds. */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun showTab(): Unit = compose.setContent { tab.Host() }

    /** The card's favourite and share buttons: the clickable nodes beside its time. */
    private fun cardButtons(startTime: Long): List<SemanticsNodeInteraction> {
        // Starts from the card's time-of-day label, goes up to its row, and keeps the clickable
        // siblings; the favourite button comes first and the share button second.
        val buttons = compose.onNodeWithText(DateFormatter.formatTimeOfDay(startTime)).onParent().onChildren().filter(hasClickAction())
        return listOf(buttons[0], buttons[1])
    }

    @Test
    fun showsTheDaysRecordsAsCardsWithTheirTotalLength() {
        val now = System.currentTimeMillis()
        // Two 45-second recordings on the same day: both cards show 录音 45 秒, and the day total is
        // 90 s.
        tab.addRecording(now - 120_000, 45)
        tab.addRecording(now - 60_000, 45)

        showTab()

        waitForText("录音 45 秒")
        // 2 x 45 s
        compose.onNodeWithText("1.5分钟").assertExists()
    }

    @Test
    fun aDayWithoutRecordsShowsTheEmptyPager() {
        showTab()

        waitForText("暂无内容")
        compose.onNodeWithText("时长").assertExists()
    }

    @Test
    fun aCardFlipsToItsTranscriptAndTappingALinePlaysFromIt() {
        val start = System.currentTimeMillis() - 60_000
        tab.addRecording(start, 15)
        // audioHeld is released with countDown only after the player checks, so playback state is
        // read while the audio is still being held.
        val audioHeld = tab.standIn.holdAudio(tab.wav(15))
        showTab()
        waitForText("录音 15 秒")

        compose.onNodeWithContentDescription("原文").performClick()
        waitForText("第2段", substring = true)
        // Tapping the second transcript line starts playback from that line.
        compose.onNodeWithText("第2段", substring = true).performClick()

        val player = AudioPlayer.getInstance(tab.context)
        waitFor { player.playingFlow.value }
        // From the second segment (5 s) to the end of the last one.
        assertEquals("ASR_RES_${tab.familyId}_${start}_5000_15000", player.currentItemIdFlow.value)
        audioHeld.countDown()
        // The audio comes from the stand-in through audio_storage_url; the player keeps a copy.
        val cached = File(tab.context.getExternalFilesDir("AudioRecord"), "${tab.familyId}_$start.m4a")
        // The file is written once the held audio has been released and downloaded; the longer
        // timeout allows for that copy.
        waitFor(30_000) { cached.exists() }
        // 15 s × 8000 samples/s × 2 bytes per sample plus the 44-byte WAV header gives 240,044
        // bytes: the whole recording, not just the part from the tapped line.
        assertEquals(15 * 8000 * 2 + 44L, cached.length())
    }

    @Test
    fun playAllPlaysTheCardsRecordingAndPauseStopsIt() {
        val start = System.currentTimeMillis() - 60_000
        val record = tab.addRecording(start, 10)
        val audioHeld = tab.standIn.holdAudio(tab.wav(10))
        showTab()
        waitForText("录音 10 秒")
        val player = AudioPlayer.getInstance(tab.context)

        compose.onNodeWithContentDescription("全部播放").performClick()
        waitFor { player.playingFlow.value }
        // 全部播放 plays the whole record, id ASR_CLS_<record id>_0_10000, from 0 to 10,000 ms.
        assertEquals("ASR_CLS_${(record["id"] as Number).toInt()}_0_10000", player.currentItemIdFlow.value)

        compose.onNodeWithContentDescription("暂停").performClick()
        waitFor { !player.playingFlow.value }
        compose.onNodeWithContentDescription("播放").performClick()
        waitFor { player.playingFlow.value }
        // Resumed, not restarted: still the same recording.
        assertEquals("ASR_CLS_${(record["id"] as Number).toInt()}_0_10000", player.currentItemIdFlow.value)
        audioHeld.countDown()
    }

    @Test
    fun anotherDayIsPickedInTheCalendar() {
        val today = Calendar.getInstance()
        // Another day of this month, so both are in the month the calendar opens on.
        val other = (today.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, if (today.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1)
            set(Calendar.HOUR_OF_DAY, 10)
        }
        tab.addRecording(System.currentTimeMillis() - 60_000, 5)
        tab.addRecording(other.timeInMillis, 10)
        // On the 1st at 09:00, other is the 2nd at 10:00, later than now, so the tab opens on the
        // 10 s record and the test picks today. On the 15th, other is the 1st, so the tab opens on
        // today's 5 s record and the test picks the 1st.
        val latestIsOther = other.timeInMillis > System.currentTimeMillis()
        showTab()
        waitForText(if (latestIsOther) "录音 10 秒" else "录音 5 秒")

        compose.onNodeWithContentDescription("选择日期").performClick()
        val pick = if (latestIsOther) today else other
        // Days can be picked once the calendar's record days have come from the server.
        val day = hasText(pick.get(Calendar.DAY_OF_MONTH).toString()) and isEnabled()
        waitFor { compose.onAllNodes(day).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(day).performClick()

        waitForText(if (latestIsOther) "录音 5 秒" else "录音 10 秒")
        // The header shows the picked day in formatMonthDay's form.
        compose.onNodeWithText(DateFormatter.formatMonthDay(pick.timeInMillis)).assertExists()
    }

    @Test
    fun aTextRecordIsAddedThroughThePlusMenuAndEmptyTextIsRefused() {
        showTab()
        waitForText("暂无内容")

        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText("文字记录").performClick()
        compose.onNodeWithText("提交").performClick()
        // Submitting empty text shows a toast and keeps the dialog open.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("提交").assertExists()

        compose.onNodeWithContentDescription("文字记录内容").performTextInput("宝宝说今天学习了英语。妈妈说宝贝真是太棒了！")
        compose.onNodeWithText("对话模式").performClick()
        compose.onNodeWithText("提交").performClick()

        // In 对话模式, the submitted text appears on the card as speaker lines 宝宝：今天学习了英语 and
        // 妈妈：宝贝真是太棒了 along with 宝宝说今天学习了英语, and the dialog closes.
        waitForText("宝宝：今天学习了英语")
        compose.onNodeWithText("宝宝说今天学习了英语").assertExists()
        compose.onNodeWithText("妈妈：宝贝真是太棒了").assertExists()
        compose.onNodeWithText("提交").assertDoesNotExist()
    }

    @Test
    fun aPhotoFromTheGalleryIsAddedToTheCard() {
        val start = System.currentTimeMillis() - 60_000
        val id = (tab.addRecording(start, 5)["id"] as Number).toInt()
        showTab()
        waitForText("录音 5 秒")

        pickPhotoForTheCardAndCheckItIsStored(id)
    }

    /** Taps the cover disk of the card shown, picks a photo from the gallery, and waits for the record to hold it. */
    private fun pickPhotoForTheCardAndCheckItIsStored(id: Int) {
        // The cover disk (186 dp across) sits 153 dp below the card's top, the title 28 dp.
        compose.onNodeWithText("录音 5 秒").performTouchInput { click(Offset(centerX, (153 + 93 - 28).dp.toPx())) }
        compose.waitForIdle()
        compose.onNodeWithText("Choose from gallery").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // Choosing the gallery must launch an ACTION_PICK intent, which the shadow answers with a
        // local file.
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // Three known bytes, so the stored object can be compared byte for byte.
        val photo = File(tab.context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // The record's image list must hold exactly one entry: the URL of the object stored under
        // image/.
        waitFor { (tab.record(id)["image"] as? List<*>)?.size == 1 }
        val key = tab.standIn.server.oss.objects.keys.single { it.startsWith("image/") }
        assertTrue(tab.standIn.server.oss.objects.getValue(key).contentEquals(byteArrayOf(9, 8, 7)))
        assertTrue((tab.record(id)["image"] as List<*>).single().toString().endsWith(key))
    }

    @Test
    fun aPhotoIsAddedToACardInFavorites() {
        val id = tab.addFavouriteRecording(System.currentTimeMillis() - 60_000, 5)
        showTab()
        waitForText("录音 5 秒")
        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText("我的收藏").performClick()
        // The favourites page replaces the record tab (whose 添加 goes) and loads its card.
        waitFor { compose.onAllNodesWithContentDescription("添加").fetchSemanticsNodes().isEmpty() }
        waitForText("录音 5 秒")

        pickPhotoForTheCardAndCheckItIsStored(id)
    }

    @Test
    fun aFavouriteRecordIsShownInFavorites() {
        val start = System.currentTimeMillis() - 60_000
        val id = (tab.addRecording(start, 5)["id"] as Number).toInt()
        showTab()
        waitForText("录音 5 秒")

        cardButtons(start)[0].performClick()
        waitFor { tab.record(id)["is_deleted"] == 2 }

        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText("我的收藏").performClick()
        waitForText("我的收藏")
        waitForText("录音 5 秒")
    }

    @Test
    fun aRecordIsDeletedAfterTheConfirmDialog() {
        val start = System.currentTimeMillis() - 60_000
        val id = (tab.addRecording(start, 5)["id"] as Number).toInt()
        showTab()
        waitForText("录音 5 秒")

        // A long press asks for confirmation; Cancel must leave the record untouched.
        compose.onNodeWithText("录音 5 秒").performTouchInput { longClick() }
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(0, tab.record(id)["is_deleted"])

        compose.onNodeWithText("录音 5 秒").performTouchInput { longClick() }
        compose.onNodeWithText("OK").performClick()
        waitFor { tab.record(id)["is_deleted"] == 1 }
        waitForText("暂无内容")
    }

    @Test
    fun aRecordIsSharedAsItsAudioFile() {
        val start = System.currentTimeMillis() - 60_000
        tab.addRecording(start, 5)
        // The recording is still on the phone that made it.
        val recording = File(AudioRecordManager.getInstance(tab.context).cacheDir.apply { mkdirs() }, "${tab.familyId}_$start.wav")
        recording.writeBytes(tab.standIn.server.oss.objects.getValue("audio/${tab.familyId}/${tab.familyId}_$start.wav"))
        showTab()
        waitForText("录音 5 秒")

        cardButtons(start)[1].performClick()
        compose.onNodeWithText("发送录音文件").performClick()
        compose.waitForIdle()

        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent whose stream is the local WAV file.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("${tab.familyId}_$start.wav"))
    }

    @Test
    fun aCardWithFourPhotosTakesNoMore() {
        val start = System.currentTimeMillis() - 60_000
        val id = (tab.addRecording(start, 5)["id"] as Number).toInt()
        synchronized(tab.standIn.server.store) {
            // Four images already on the record, which is the limit.
            tab.standIn.server.store.classifies.first { it["id"] == id }["image"] = List(4) { "http://127.0.0.1/none/$it.jpg" }
        }
        showTab()
        waitForText("录音 5 秒")

        // The same tap on the cover disk as in pickPhotoForTheCardAndCheckItIsStored.
        compose.onNodeWithText("录音 5 秒").performTouchInput { click(Offset(centerX, (153 + 93 - 28).dp.toPx())) }

        assertEquals("每个片段最多4张图片", ShadowToast.getTextOfLatestToast())
        // The limit is enforced before the picker opens.
        compose.onNodeWithText("Choose from gallery").assertDoesNotExist()
    }

    @Test
    fun aSpeakerGetsTheAvatarOfTheMemberNamedExactlyNotOfAnEarlierOneWhoseRoleTheNameContains() {
        val requested = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Answers 404 so only the request path matters; each requested file name is recorded.
        tab.standIn.server.route("GET", "/avatar/{file}", auth = false) { req -> requested.add(req.pathParams.getValue("file")); BackendStandIn.Reply(404, ByteArray(0)) }
        val base = ApiConfig.getBaseUrl()
        // 奶奶 comes first and is contained in 太奶奶, so a substring match would pick member 1; only
        // 2.png may be requested.
        FamilyMemberManager.getInstance(tab.context).saveMembersLocally(listOf(
            FamilyMember("奶奶", id = 1, familyId = tab.familyId, avatar = "$base/avatar/1.png"),
            FamilyMember("太奶奶", id = 2, familyId = tab.familyId, avatar = "$base/avatar/2.png"),
        ))
        compose.setContent { FamilyMemberAvatarView("太奶奶") }

        waitFor { requested.isNotEmpty() }
        assertEquals(listOf("2.png"), requested)
    }

    /** Serves a small PNG under /img.aliyuncs.com/ (an OSS-style url); OSS image processing and missing files answer 404. */
    private fun serveImages(): String {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Image processing requests, recognised by the x-oss-process query, and missing.png get
        // 404; every other name gets the PNG.
        tab.standIn.server.route("GET", "/img.aliyuncs.com/{file}", auth = false) { req ->
            if ("x-oss-process" in req.query || req.pathParams["file"] == "missing.png") BackendStandIn.Reply(404, ByteArray(0)) else BackendStandIn.Reply(200, png, "image/png")
        }
        return ApiConfig.getBaseUrl() + "/img.aliyuncs.com/"
    }

    @Test
    fun anImageWhoseThumbnailFailsIsShownFromTheOriginal() {
        val images = serveImages()
        // With the default thumbnail setting, the content can only show once the failed processed
        // request has given way to the original URL.
        compose.setContent { SmartImage(images + "cover.png", content = { Text("图片") }, placeholder = { Text("占位") }) }

        waitForText("图片")
    }

    @Test
    fun anImageGivesWayToThePlaceholderWhenItsUrlChangesToOneThatFails() {
        val images = serveImages()
        // State created outside composition; setContent reads it, and the runOnIdle below changes
        // it on the UI thread.
        var url by mutableStateOf(images + "cover.png")
        compose.setContent { SmartImage(url, thumbnail = false, content = { Text("图片") }, placeholder = { Text("占位") }) }
        waitForText("图片")

        compose.runOnIdle { url = images + "missing.png" }
        compose.waitForIdle()
        // After the new URL fails, the placeholder replaces the image loaded from the earlier URL.
        compose.onNodeWithText("占位").assertExists()
        compose.onNodeWithText("图片").assertDoesNotExist()
    }
}
