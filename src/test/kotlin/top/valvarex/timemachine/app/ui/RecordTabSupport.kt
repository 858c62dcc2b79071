/*
 * Sets up a signed-in family with one member on the server run by StandInTestSupport, and offers
 * helpers for tests of RecordScreen. start() starts the server, clears the audio and upload
 * singletons, logs in, creates a family member and keeps its family id; stop() tears all of that
 * down, so start must come before every other helper and stop after them. addRecording puts a
 * generated WAV straight into the server's object store and then posts the recognition request the
 * app would send. addFavouriteRecording and record read or change the server's record store under
 * its lock, and Host shows RecordScreen or the one page pushed over it.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.ImageUploader
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.StandInTestSupport
import top.valvarex.timemachine.app.util.TokenManager

/**
 * Signed-in family with recordings on the stand-in, and RecordScreen hosted the way MainContent
 * hosts a tab: pages pushed through LocalScreenNavigator replace it until they call back.
 */
class RecordTabSupport {
    val standIn = StandInTestSupport()
    val context get() = standIn.context
    /**
     * Stays 0 until start() reads it from FamilyMemberManager; the object keys and request bodies
     * in addRecording are built from it.
     */
    var familyId = 0
        private set

    fun start() {
        standIn.start()
        // Clearing the singletons before login makes the getInstance calls below and in the tests
        // build instances bound to this test's context.
        resetSingletons()
        runBlocking {
            val tokens = TokenManager.getInstance(context)
            tokens.saveAuthResponse(standIn.login())
            val manager = FamilyMemberManager.getInstance(context)
            // The member is created before the user info is reloaded and before the current family
            // id is read, and that order is kept.
            manager.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null)
            tokens.loadUserInfo()
            familyId = manager.getCurrentFamilyId()
        }
        // Compose and the player run on the main looper the test rule drives.
        Dispatchers.resetMain()
    }

    fun stop() {
        // The player is stopped while the server is still running, and the singletons are cleared
        // afterwards so the next test starts without them.
        AudioPlayer.getInstance(context).stop()
        standIn.stop()
        resetSingletons()
    }

    /** Singletons that keep this test's context, files or connections to its stand-in. */
    private fun resetSingletons() {
        // Each class keeps a static field named "instance", and setting it to null through
        // reflection makes the next getInstance create a new one.
        for (cls in listOf(AudioPlayer::class.java, AudioRecordManager::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // ImageUploader is an object, so its client field is cleared on that object instance
        // rather than statically.
        ImageUploader::class.java.getDeclaredField("client").apply { isAccessible = true }.set(ImageUploader, null)
    }

    /** A recording of [seconds] s (8 kHz tone) uploaded and recognised the way the recorder does it. */
    fun addRecording(startTime: Long, seconds: Int): Map<String, Any?> = runBlocking {
        // For example, family 7 and start time 1000 give the key "audio/7/7_1000.wav".
        val key = "audio/$familyId/${familyId}_$startTime.wav"
        // The bytes go straight into the server's object map, so no upload request is made.
        standIn.server.oss.objects[key] = wav(seconds)
        val body = Gson().toJson(mapOf("user_id" to familyId, "start_time" to startTime, "object_key" to key, "format" to "wav"))
        val (bytes, code) = ApiConfig.fetchBytes(ApiConfig.getBaseUrl() + ApiConfig.PATH_ASR_RECOGNIZE, "POST", body, context)
        // A status other than 200 fails the test, with the response body as the message.
        check(code == 200) { String(bytes) }
        @Suppress("UNCHECKED_CAST")
        (Gson().fromJson(String(bytes), Map::class.java)["data"] as Map<String, Any?>)
    }

    /** A recording ([addRecording]) the family has favourited; returns its id. */
    fun addFavouriteRecording(startTime: Long, seconds: Int): Int {
        // Gson parses untyped JSON numbers as Double, so the id is read as a Number and converted.
        val id = (addRecording(startTime, seconds)["id"] as Number).toInt()
        // Locks the store the server threads also use; first throws if the record is missing, and
        // is_deleted 2 is how this store marks a favourite.
        synchronized(standIn.server.store) { standIn.server.store.classifies.first { it["id"] == id }["is_deleted"] = 2 }
        return id
    }

    /** The stand-in's record with [id]. */
    fun record(id: Int): Map<String, Any?> = synchronized(standIn.server.store) {
        // Returns the store's own map object, so later changes made by the server show up in it.
        standIn.server.store.classifies.first { it["id"] == id }
    }

    /**
     * Builds a 16-bit mono PCM WAV at 8000 Hz; for 2 seconds that is 16000 samples and 32000 data
     * bytes in a 32044-byte array, with a RIFF size of 32036.
     */
    fun wav(seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // The fmt chunk holds a 16-byte chunk size, format 1 (PCM), 1 channel, the sample rate, a
        // byte rate of rate*2, a block align of 2 and 16 bits per sample.
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples * 2)
        // A 440 Hz sine wave with amplitude 8000, which stays inside the Short range.
        for (i in 0 until samples) buf.putShort((8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return buf.array()
    }

    @Composable
    fun Host() {
        // Holds at most one pushed page, so a second push replaces the first; the page's back
        // callback sets this to null, which brings RecordScreen back.
        var page by remember { mutableStateOf<(@Composable (() -> Unit) -> Unit)?>(null) }
        CompositionLocalProvider(LocalScreenNavigator provides { page = it }) {
            val shown = page
            if (shown != null) shown { page = null } else RecordScreen()
        }
    }
}
