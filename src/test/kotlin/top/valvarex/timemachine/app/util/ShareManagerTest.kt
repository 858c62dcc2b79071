/*
 * Checks two ShareManager paths under Robolectric. Sharing to WeChat when it is not installed must
 * end with a toast asking to install it. Sharing a recording must start a chooser whose wrapped
 * intent carries a FileProvider content URI. The recording is written into AudioRecordManager's
 * cache dir as userId_startTime.wav, so the URI must resolve to exactly those bytes.
 */
package top.valvarex.timemachine.app.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.valvarex.timemachine.app.model.ASRClassify

@RunWith(RobolectricTestRunner::class)
class ShareManagerTest {
    private val support = StandInTestSupport()
    private val context = support.context

    @Before fun setUp() = support.start()
    @After fun tearDown() = support.stop()

    @Test
    fun shareToWeChatWithoutWeChatAsksToInstallIt() = runBlocking {
        ShareManager.shareToWeChat(context, ASRClassify(id = 7, smr = "晚饭聊天"), SendMessageToWX.Req.WXSceneSession)

        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingIsSharedAsFileProviderUri() {
        val dir = AudioRecordManager.getInstance(context).cacheDir.apply { mkdirs() }
        File(dir, "3_1700000000000.wav").writeBytes(byteArrayOf(1, 2, 3))

        ShareManager.shareAudioFile(context, ASRClassify(id = 7, userId = 3, startTime = 1700000000000))

        // The started activity is the chooser. Its EXTRA_INTENT holds the send intent, and that
        // intent's EXTRA_STREAM is the shared URI.
        val chooser = shadowOf(context as Application).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("top.valvarex.timemachine.app.fileprovider", uri.authority)
        // Reading through the content resolver shows that the URI maps back to the file written
        // above. This relies on setUp clearing FileProvider's cached roots.
        assertArrayEquals(byteArrayOf(1, 2, 3), context.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
