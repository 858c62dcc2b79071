/*
 * Runs process-wide startup. onCreate stores the instance, initializes ApiConfig and the daily log
 * writer, replaces the default crash handler, logs the process name and probes the UTDID library.
 * It then registers a process lifecycle observer that re-analyzes cached audio files each time the
 * app comes to the foreground. Only in the process named after the package does it create the
 * notification channel, register cloud push through PushRegisterCallback and upload logs after a
 * delay.
 */
package top.valvarex.timemachine.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.ut.device.UTDevice
import java.io.File
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.AudioRecordManager
import top.valvarex.timemachine.app.util.DailyLogFileWriter
import top.valvarex.timemachine.app.util.LogUploadManager

class MainApplication : Application() {

    companion object {
        /**
         * This is assigned in onCreate. Calling getApplication or getAppContext before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MainApplication

        fun getAppContext(): Context = getApplication().applicationContext
        fun getApplication(): MainApplication = instance

        // 崩溃时写入崩溃日志并退出进程
        private fun handleFatalCrash(application: MainApplication, thread: Thread, e: Throwable) {
            Log.e("MainApplication", "🔥 FATAL CRASH in Release Mode: ${e.message}", e)
            try {
                val crashFile = File(application.getExternalFilesDir(null), "crash_log.txt")
                // Entries are appended, so the file builds up across crashes, each entry starting
                // with a timestamp.
                crashFile.appendText("\n\nTime: ${Date()}\n${Log.getStackTraceString(e)}")
            } catch (writeError: Exception) {
                // A failed write is only logged, so the process still reaches exit.
                Log.e("MainApplication", "Failed to write crash log", writeError)
            }
            // The process ends here with status 1, and the exception is not passed on to any
            // handler that was set before.
            System.exit(1)
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so the init calls that follow can use getApplication.
        instance = this
        ApiConfig.init(this)
        DailyLogFileWriter.init(this)

        // 1. 设置全局异常捕获
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            handleFatalCrash(this@MainApplication, thread, e)
        }

        // 2. 获取当前进程名
        val processName = currentProcessName(this)
        Log.i("MainApplication", "🚀 App onCreate | Process: $processName | Package: $packageName")

        // 3. 检测 UTDID 是否加载成功
        try {
            // Catching Throwable also covers linkage errors when the library is absent, so startup
            // goes on.
            val utdid = UTDevice.getUtdid(this)
            Log.i("MainApplication", "✅ UTDID Library Check: OK. Value: $utdid")
        } catch (e: Throwable) {
            Log.e("MainApplication", "❌ UTDID Library Missing or Error", e)
        }

        // 4. 设置生命周期监听
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // ProcessLifecycleOwner fires onStart on every move to the foreground, not just on
            // launch, so the analysis runs again each time.
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                Log.i("MainApplication", "🟢 App 进入前台，触发 analyzeUnanalyzedFilesInCacheDirectory")
                // Failures are logged per run and do not affect later foreground starts.
                ProcessLifecycleOwner.get().lifecycleScope.launch {
                    try {
                        AudioRecordManager.getInstance(this@MainApplication).analyzeUnanalyzedFilesInCacheDirectory()
                    } catch (e: Exception) {
                        Log.e("MainApplication", "❌ 执行 analyzeUnanalyzedFilesInCacheDirectory 失败", e)
                    }
                }
            }
        })

        // 5. 只在主进程执行推送初始化
        if (packageName == processName) {
            initCloudPush(this)

            // 启动后自动上传本地日志到 OSS
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                try {
                    // Waits 3000 ms after startup before uploading.
                    delay(3000)
                    Log.i("MainApplication", "⏱ 准备上传本地按天日志文件到 OSS")
                    LogUploadManager.uploadAllLogs(this@MainApplication)
                } catch (e: Exception) {
                    Log.e("MainApplication", "❌ 启动后自动上传日志失败", e)
                }
            }
        } else {
            Log.d("MainApplication", "⚠️ 非主进程 ($processName)，跳过推送初始化")
        }
    }

    /**
     * 创建通知渠道
     */
    private fun createPushChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Android keeps an existing channel's importance once it is created, so later changes to
        // these settings may not apply on devices that already have the channel.
        val channel = NotificationChannel("valvarex_push", "应用通知", importance)

        channel.apply {
            description = "重要消息提醒"
            enableLights(true)
            lightColor = Color.RED
            enableVibration(true)
            vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 获取当前进程名
     */
    private fun currentProcessName(context: Context): String {
        // Application.getProcessName needs API level 28 or higher.
        return Application.getProcessName()
    }

    /**
     * 初始化阿里云推送
     */
    private fun initCloudPush(context: Context) {
        Log.d("MainApplication", "🔄 开始初始化 CloudPush...")
        // The channel is created before push registration so incoming notifications have a channel
        // to post to.
        createPushChannel()

        try {
            // 检查配置
            Log.d("MainApplication", "🔑 配置参数 check -> AppKey: ${ApiConfig.getAppKey()} | AppSecret: ***")

            PushServiceFactory.init(context)
            val pushService = PushServiceFactory.getCloudPushService()
            pushService.setLogLevel(2)

            Log.d("MainApplication", "🔄 正在注册 CloudPush...")
            // Registration is asynchronous, and its result arrives in PushRegisterCallback.
            pushService.register(context, PushRegisterCallback(pushService, this))

        } catch (e: Throwable) {
            // 捕获所有错误，但不要中断流程
            Log.e("MainApplication", "❌ CloudPush 初始化抛出异常", e)
        }
    }
}
