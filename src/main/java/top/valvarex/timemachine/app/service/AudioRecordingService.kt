/*
 * Runs recording as a foreground service with a low-importance ongoing notification and stops
 * itself once the shared recorder reports that it is no longer recording. onStartCommand posts the
 * notification and enters the foreground before touching the recorder, starts recording only if
 * none is running, and stops at once if starting returns null. A main-thread coroutine then waits
 * for the recording state to turn false, removes the notification and calls stopSelf; onDestroy
 * cancels that coroutine scope.
 */
package top.valvarex.timemachine.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.util.AppLogger
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.LogCategory

/**
 * 录音前台服务：启动时开始录音并显示常驻通知，录音停止（用户停止或被中断）后结束自身。
 */
class AudioRecordingService : Service() {

    companion object {
        private const val CHANNEL_ID = "audio_recording"
        private const val NOTIFICATION_ID = 1001

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AudioRecordingService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing id does not add a second one, so this is safe to
        // repeat on every start command.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "录音", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("正在录音")
            .setContentText("点击悬浮按钮结束录音")
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must enter the foreground soon after, so
        // this comes before any recorder work; the microphone type matches its use.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)

        val recorder = AudioRecordManager.getInstance(this)
        if (!recorder.getRecordingStateFlow().value && recorder.startRecording() == null) {
            AppLogger.e("录音服务启动录音失败", LogCategory.AUDIO)
            stopSelf()
            // START_NOT_STICKY means the system does not recreate the service if it is killed, so
            // recording does not restart on its own.
            return START_NOT_STICKY
        }
        scope.launch {
            // Suspends until the recording state first reads false, whether recording was stopped
            // by the user or interrupted.
            recorder.getRecordingStateFlow().first { !it }
            ServiceCompat.stopForeground(this@AudioRecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
