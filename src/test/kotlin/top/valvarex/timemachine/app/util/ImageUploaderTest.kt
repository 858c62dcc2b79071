/*
 * Checks that ImageUploader.upload and uploadAudioToOss store files in the OSS store of one
 * BackendStandIn. That server is started on the port of the oss_endpoint string. It is created
 * once for the class and stopped after the last test. Each test reads the stored bytes back from
 * the object map, and the image test also reads them through the URL that the upload returned.
 */
package top.valvarex.timemachine.app.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import top.valvarex.timemachine.app.R

@RunWith(RobolectricTestRunner::class)
class ImageUploaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // One stand-in for the class: ImageUploader keeps its client (and its pooled connections).
    companion object {
        private var server: BackendStandIn? = null

        @JvmStatic
        @AfterClass
        fun stop() {
            server?.stop()
        }
    }

    @Before
    fun startStandIn() {
        // Only the first test starts the server; the later tests find it set and reuse it.
        if (server != null) return
        server = BackendStandIn().apply { start(URI(context.getString(R.string.oss_endpoint)).port) }
    }

    @Test
    fun uploadStoresTheFileAndReturnsItsUrl() = runBlocking {
        val file = File(context.cacheDir, "avatar.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        val url = ImageUploader.upload(context, file, "avatar/7/1700000000000.jpg").getOrThrow()

        // The object key is the name passed to upload, so the bytes are looked up under exactly
        // that key.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), server!!.oss.objects["avatar/7/1700000000000.jpg"])
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), URL(url).readBytes())
    }

    @Test
    fun audioUploadResumesWithTheObjectName() = runBlocking {
        val file = File(context.cacheDir, "rec.m4a").apply { writeText("audio") }

        // uploadAudioToOss is handed the continuation and must resume it, which makes the outer
        // suspension return the object name. The inner runBlocking lets the suspend call run
        // inside the non-suspending lambda.
        val name = suspendCancellableCoroutine { cont -> runBlocking { uploadAudioToOss(context, file, "audio/rec.m4a", cont) } }

        assertEquals("audio/rec.m4a", name)
        assertEquals("audio", String(server!!.oss.objects.getValue("audio/rec.m4a")))
    }
}
