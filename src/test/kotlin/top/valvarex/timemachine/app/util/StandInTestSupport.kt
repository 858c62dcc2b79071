package top.valvarex.timemachine.app.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import standin.BackendStandIn
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.APIResponse
import top.valvarex.timemachine.app.model.AuthResponse

/**
 * Starts the backend stand-in on the port of res/values/config.xml, gives each test fresh
 * singletons, and signs in the way the login screen does (SMS code, then saveAuthResponse).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StandInTestSupport {
    val context: Context = RuntimeEnvironment.getApplication()
    val server = BackendStandIn()

    fun start() {
        // Main-dispatched coroutines run at once on the calling thread; stop() undoes this with
        // resetMain.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Clearing each instance field makes getInstance build a fresh singleton, so no state
        // carries over from the previous test.
        for (cls in listOf(TokenManager::class.java, FamilyMemberManager::class.java, AudioRecordManager::class.java, AudioPlayer::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // FileProvider keeps each authority's roots statically; this test's files are in new dirs.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val port = URL(context.getString(R.string.api_base_url)).port
        server.start(port)
        // What a logout does: the push stand-in keeps its account and tags across tests.
        app.push.PushManager.unbindAccount(context)
    }

    /** The microphone: Robolectric's AudioRecord reads a 440 Hz tone, paced like real time (16 kHz, 16-bit mono). */
    fun useTestMicrophone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            private var n = 0L
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 16 kHz 16-bit mono is 32 bytes per ms: a 3200-byte read sleeps 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    // n continues across reads, so one buffer joins the next without a phase jump.
                    val v = (8000 * sin(2 * PI * 440 * n++ / 16000)).toInt()
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                // Only whole samples count: an odd size of 5 returns 4.
                return sizeInBytes / 2 * 2
            }
        })
    }

    /**
     * Serves [audio] as every recording (AudioPlayer's audio_storage_url), held back until the
     * latch opens. Once it loads, a clip plays to its end at once here, and the player then drops
     * its current id.
     */
    fun holdAudio(audio: ByteArray) = CountDownLatch(1).also { held ->
        server.route("GET", "/audio/{userId}/{file}", auth = false) { held.await(); BackendStandIn.Reply(200, audio, "audio/wav") }
    }

    fun stop() {
        // A player left playing (or about to play) would keep running into the next test: end its
        // scope (downloads, position poll) and its ExoPlayer.
        (AudioPlayer::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as AudioPlayer?)?.let { player ->
            player.stop()
            (AudioPlayer::class.java.getDeclaredField("playScope").apply { isAccessible = true }.get(player) as kotlinx.coroutines.CoroutineScope).cancel()
            // playScope and releasePlayer are found by name, so renaming them breaks this at run
            // time, not at compile time.
            AudioPlayer::class.java.getDeclaredMethod("releasePlayer").apply { isAccessible = true }.invoke(player)
        }
        server.stop()
        // A test that slowed the stand-in's chat stream leaves it at its default for the next one.
        standin.chatChunkDelayMs = 30L
        Dispatchers.resetMain()
    }

    /**
     * Sends no Authorization header, so only auth = false routes answer; a status of 400 or more
     * makes inputStream throw.
     */
    private fun post(path: String, body: Map<String, String>): String {
        val conn = URL(context.getString(R.string.api_base_url).trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        return conn.inputStream.use { String(it.readBytes()) }
    }

    /** Signs [phone] in on the stand-in and returns the tokens it issued. */
    fun login(phone: String = "13800000000"): AuthResponse {
        post(ApiConfig.PATH_AUTH_SMS_CODE, mapOf("phone" to phone))
        // Throws when no unused code is kept for this phone.
        val code = server.sentCodes(phone).first()
        val json = post(ApiConfig.PATH_AUTH_LOGIN, mapOf("phone" to phone, "code" to code))
        return Gson().fromJson<APIResponse<AuthResponse>>(json, object : TypeToken<APIResponse<AuthResponse>>() {}.type).data
    }
}
