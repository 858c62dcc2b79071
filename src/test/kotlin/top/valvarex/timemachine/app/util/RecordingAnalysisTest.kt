/*
 * Runs the recording path end to end. After an SMS login and one family member, it records about
 * 300 ms from a generated 440 Hz tone. It then calls the app's foreground observer and waits until
 * the BackendStandIn server holds a classify record. It checks that record's user id, start time
 * and detail text, and the uploaded audio object. Last, it scans the cache dir again to confirm
 * that the same file is not uploaded a second time.
 */
package top.valvarex.timemachine.app.util

import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingAnalysisTest {
    private val support = StandInTestSupport()
    private val app = support.context

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    /** What ProcessLifecycleOwner calls when the app comes to the foreground: this app's own observer. */
    @Suppress("UNCHECKED_CAST")
    private fun comeToForeground() {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The observer is found by reflection in LifecycleRegistry's observerMap. It must be the
        // one DefaultLifecycleObserver that holds the application context in one of its fields,
        // and single throws if none or several match.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(registry) as Iterable<Map.Entry<Any, Any>>
        val observer = observers.map { it.key }.filterIsInstance<DefaultLifecycleObserver>().single { o ->
            o.javaClass.declaredFields.any { f -> f.isAccessible = true; f.get(o) === app }
        }
        // Calling onStart directly runs the foreground handling without changing the registry's
        // own state.
        observer.onStart(ProcessLifecycleOwner.get())
    }

    /**
     * Polls for up to 10 s and idles the main looper on each turn so that posted work can run. On
     * timeout it returns without failing, so callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun unanalysedRecordingIsUploadedAndBecomesARecordOnForeground() {
        TokenManager.getInstance(app).saveAuthResponse(support.login())
        val members = FamilyMemberManager.getInstance(app)
        runBlocking { members.createNewFamilyMemberWithExtras("妈妈", null, null, "妈妈", null, null, null, null, null) }
        val familyId = members.getCurrentFamilyId()
        support.useTestMicrophone()
        val recorder = AudioRecordManager.getInstance(app)
        recorder.startRecording()
        Thread.sleep(300)
        val file = recorder.stopRecording()!!
        // The start time is taken from the name after the first underscore; for example,
        // 3_1700000000000.wav gives 1700000000000.
        val startTime = file.nameWithoutExtension.substringAfter('_').toLong()
        val store = support.server.store

        comeToForeground()
        // The store is read under its own lock because the server threads write to it.
        waitFor { synchronized(store) { store.classifies.isNotEmpty() } }

        val record = synchronized(store) { store.classifies.single() }
        assertEquals(familyId, record["user_id"])
        assertEquals(startTime, record["start_time"])
        assertTrue((record["detail"] as String).contains("::speaker-1::第1段：有声音"))
        val key = "audio/$familyId/${file.name}"
        // remove both compares and deletes the object, so the later null check at the same key
        // shows whether the second scan uploaded it again.
        assertTrue(support.server.oss.objects.remove(key)!!.contentEquals(file.readBytes()))

        // Already analysed: not uploaded again
        // (the first pass ends on the main looper, which waitFor runs)
        val again = CoroutineScope(Dispatchers.IO).launch { recorder.analyzeUnanalyzedFilesInCacheDirectory() }
        waitFor { again.isCompleted }
        // Completion is asserted on its own because waitFor gives up silently after 10 s.
        assertTrue(again.isCompleted)
        assertNull(support.server.oss.objects[key])
    }
}
