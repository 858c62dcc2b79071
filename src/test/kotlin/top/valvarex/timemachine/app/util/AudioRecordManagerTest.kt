/*
 * Checks how AudioRecordManager handles an input source that dies in the middle of a recording. A
 * Robolectric ShadowAudioRecord source returns two full reads and then ERROR_DEAD_OBJECT. The test
 * waits for recording to stop, then expects the paused flag to be set, stopRecording to return
 * null, and the file's WAV header sizes to match its length.
 */
package top.valvarex.timemachine.app.util

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioRecordManagerTest {
    private val support = StandInTestSupport()

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun interruptedRecordingStopsKeepsAValidFileAndIsMarkedPaused() {
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The first two reads fill the whole requested size; every read after that reports the
            // dead object error.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
                if (++reads <= 2) sizeInBytes else AudioRecord.ERROR_DEAD_OBJECT
        })
        val recorder = AudioRecordManager.getInstance(support.context)

        val file = File(recorder.startRecording()!!)
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms, giving up after 5 seconds.
        while (recorder.getRecordingStateFlow().value && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertFalse(recorder.getRecordingStateFlow().value)
        assertTrue(recorder.getPausedStateFlow().value)
        assertNull(recorder.stopRecording())
        val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // The data chunk size at offset 40 must equal the file length minus the 44-byte header,
        // and the RIFF size at offset 4 must equal the length minus 8.
        assertEquals(file.length() - 44, header.getInt(40).toLong())
        assertEquals(file.length() - 8, header.getInt(4).toLong())
    }
}
