package top.valvarex.timemachine.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import java.net.URL
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import standin.BackendStandIn
import top.valvarex.timemachine.app.ui.SlideBackContainer
import top.valvarex.timemachine.app.util.ToastManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Launches the app as its users meet it; also the README's start command (prints the screen, saves target/screenshot.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** The backend stand-in on the loopback port the app's setting names. */
    @get:Rule(order = 0)
    val standIn = object : ExternalResource() {
        val server = BackendStandIn()
        override fun before() {
            server.start(URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port)
        }
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchesWithMainContentComposed() {
        compose.waitForIdle()
        compose.onRoot().assertExists()
        // The unmerged tree is used so text inside merged nodes, such as button labels, is listed
        // node by node.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("screen: $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawn on the UI thread. Under NATIVE graphics mode the bitmap receives the actual
        // rendered pixels.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun toastShowsInTheTopOverlay() {
        compose.waitForIdle()
        compose.runOnUiThread { ToastManager.showInfo(compose.activity, "已保存") }
        // Passes once a node with that text appears within 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("已保存").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun slideBackScreenIsDrawnUpToItsLeftEdge() {
        compose.runOnUiThread {
            // Replaces the whole activity content, so only the container and its black box are
            // drawn.
            compose.activity.setContent { SlideBackContainer(onBack = {}) { Box(Modifier.fillMaxSize().background(Color.Black)) } }
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Checks the pixel at x=2, half way down. Black means the content is drawn up to the left
        // edge with no gap.
        assertEquals(android.graphics.Color.BLACK, bitmap.getPixel(2, view.height / 2))
    }
}
