/*
 * Handles the result of cloud push registration. A failure is only logged. On success it reads the
 * device id from the service rather than from the response, logs both, and saves the id in the
 * private "PushToken" preferences under both device_id and device_token, written asynchronously
 * through apply.
 */
package top.valvarex.timemachine.app

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback

class PushRegisterCallback(
    private val service: CloudPushService,
    private val application: MainApplication
) : CommonCallback {

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        Log.e("MainApplication", "❌ CloudPush 注册失败! ErrorCode: $errorCode, Message: $errorMessage")
    }

    override fun onSuccess(response: String?) {
        val deviceId = service.deviceId
        Log.i("MainApplication", "✅ CloudPush 注册成功! DeviceId: $deviceId")
        Log.i("MainApplication", "✅ CloudPush Response: $response")

        // 保存设备信息
        application.getSharedPreferences("PushToken", Context.MODE_PRIVATE)
            .edit()
            .putString("device_id", deviceId)
            .putString("device_token", deviceId)
            .apply()
    }
}
