/*
 * Robolectric tests of DraggableFloatingView hosted in a real ComponentActivity, which the button
 * needs for asking permissions and starting a service. The first test drives a full recording
 * cycle. A denied microphone request shows a toast, a granted one starts AudioRecordingService,
 * and the test creates that service by hand from the captured intent. A second click stops
 * recording, leaves one WAV file and shows the processing alert. The second test drags the button,
 * resizes its box and drags again, checking that the drag still moves it.
 */
package top.valvarex.timemachine.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.valvarex.timemachine.app.service.AudioRecordingService
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.StandInTestSupport

@RunWith(RobolectricTestRunner::class)
class DraggableFloatingViewTest {
    /**
     * An empty rule, because each test sets content on its own activity; the rule still finds
     * those nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val support = StandInTestSupport()

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun buttonAsksForMicrophoneThenRecordsAndShowsProcessingAlert() {
        // Called before the activity is built, so recording goes through the test microphone.
        support.useTestMicrophone()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DraggableFloatingView() }
        val button = compose.onNode(hasClickAction())

        // Refused: the code's own message
        button.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // Answers the captured request with every permission denied, as a refusing user would.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals("需要麦克风权限才能录音", ShadowToast.getTextOfLatestToast())

        // Granted: the recording service starts recording
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        button.performClick()
        // Runs the queued main-looper work, so the service start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(AudioRecordingService::class.java.name, started.component!!.className)
        // Robolectric records started services but does not run them, so the test creates one from
        // the captured intent and delivers onStartCommand itself.
        val service = Robolectric.buildService(AudioRecordingService::class.java, started).create().startCommand(0, 1).get()
        val recorder = AudioRecordManager.getInstance(activity)
        assertTrue(recorder.getRecordingStateFlow().value)
        // Records for 300 ms, so the file holds audio data beyond its header.
        Thread.sleep(300)

        button.performClick()
        compose.onNodeWithText("努力分析中...").assertExists()
        assertFalse(recorder.getRecordingStateFlow().value)
        val file = recorder.cacheDir.listFiles()!!.single()
        // 44 bytes is the standard WAV header; the file must hold more than 3200 bytes beyond it.
        assertTrue(file.name.endsWith(".wav") && file.length() > 44 + 3200)
        compose.waitForIdle()
        // The service stops itself once the recording has been handed off.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun buttonStillDragsAfterTheContainerIsResized() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val height = mutableStateOf(300.dp)
        activity.setContent { Box(Modifier.size(200.dp, height.value)) { DraggableFloatingView() } }
        val button = compose.onNode(hasClickAction())
        // Moves the button up by 50dp before the box is resized.
        button.performTouchInput { swipe(center, center - Offset(0f, 50.dp.toPx())) }
        // Shrinks the box by 50dp; the button must still drag within the new bounds.
        height.value = 250.dp
        val left = button.getBoundsInRoot().left

        button.performTouchInput { swipe(center, center - Offset(100.dp.toPx(), 0f)) }

        // The left edge must move by more than half of the 100dp swipe.
        assertTrue(button.getBoundsInRoot().left < left - 50.dp)
    }
}
