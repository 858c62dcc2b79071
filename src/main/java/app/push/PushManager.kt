/*
 * Attaches a signed-in user to this device in the Alibaba Cloud push service and detaches them
 * again, keeping no state of its own: each method fetches the service from PushServiceFactory.
 * bindAccountSafely first makes sure a device id exists, registering if needed, and then binds the
 * account. Once the bind succeeds, BindAccountCallback binds device tags through bindTags and adds
 * a manufacturer_model alias. unbindAccount reverses this, and only after the unbind succeeds does
 * clearPushBindings remove the alias, the device tags and the account tags. Every SDK call is
 * answered through a callback that only logs the result.
 */
package app.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory

object PushManager {


    /**
     * 绑定推送账号
     */
    private fun bindUserAccount(context: Context, userId: String, familyId: Int?) {
        val pushService = PushServiceFactory.getCloudPushService()
        // The callback carries userId, familyId and context so that tagging and aliasing can run
        // only after the account bind succeeds.
        pushService.bindAccount(userId, BindAccountCallback(userId, familyId, context, pushService))
    }





    /**
     * 清除所有推送相关的绑定状态（标签和别名）
     */
    private fun clearPushBindings(context: Context) {
        val pushService = PushServiceFactory.getCloudPushService()

        // 1. 动态清除推送别名 (与绑定时逻辑保持一致，使用 DeviceName)
        val aliasRaw = "${Build.MANUFACTURER}_${Build.MODEL}";
        // Uses the same input and regex as BindAccountCallback.onSuccess, so the removed alias
        // matches the one that was added; for example, "Google" and "Pixel 7" become
        // "Google_Pixel_7".
        val modelAlias = aliasRaw.replace(Regex("[^a-zA-Z0-9_]"), "_");

        // With a null callback, the outcome of the alias removal is never reported.
        pushService.removeAlias(modelAlias, null);

        // 2. 清除所有设备标签
        // 先查询当前设备的所有标签，然后批量清除
        pushService.listTags(CloudPushService.DEVICE_TARGET, object : CommonCallback {
            override fun onSuccess(response: String?) {
                response?.takeIf { it.isNotEmpty() }?.let {
                    Log.i("PushManager", "当前设备标签: $it");
                    // The fixed "Android" and "iOS" entries come before the comma-split queried
                    // tags, so a response of "Android,family_3" yields Android, iOS, Android,
                    // family_3, and the whole array is unbound in one call.
                    val tags = mutableListOf("Android", "iOS")
                    tags.addAll(it.split(","));

                    if (tags.isNotEmpty()) {
                        // 批量解绑
                        pushService.unbindTag(CloudPushService.DEVICE_TARGET, tags.toTypedArray(), null, object : CommonCallback {
                            override fun onSuccess(s: String?) {
                                Log.i("PushManager", "已清除设备标签 (Target: DEVICE)");
                            }
                            override fun onFailed(code: String?, msg: String?) {
                                Log.e("PushManager", "清除设备标签失败: $code - $msg");
                            }
                        });
                    }
                }
            }
            // Because nothing is unbound here on failure, the device tags stay in place, while the
            // alias removal and account-tag unbind are issued anyway.
            override fun onFailed(code: String?, msg: String?) {
                // 标签查询失败时不做处理
            }
        });

        // 3. 清除账号标签 (target=2)
        pushService.unbindTag(CloudPushService.ACCOUNT_TARGET, arrayOf("Android", "iOS"), null, null);

    }

    // ---------------------- 推送绑定逻辑 ----------------------

    /**
     * 安全的绑定方式，确保 DeviceID 已生成
     */
    fun bindAccountSafely(context: Context, userId: String, familyId: Int?) {
        val pushService = PushServiceFactory.getCloudPushService()
        val deviceId = pushService.getDeviceId()

        // A null or empty id means registration has not produced a device yet, so binding would
        // have no device to attach to.
        if (deviceId.isNullOrEmpty()) {
            Log.w("PushManager", "⚠️ DeviceId 未生成，尝试注册并等待回调...")
            // 注册并等待回调
            pushService.register(context, object : CommonCallback {
                override fun onSuccess(s: String?) {
                    val newDeviceId = pushService.getDeviceId()
                    Log.i("PushManager", "✅ 补救注册成功，获取到 DeviceId: $newDeviceId");

                    // The id is read again after registration, and binding is abandoned if it is
                    // still empty.
                    if (newDeviceId.isNullOrEmpty()) {
                        Log.e("PushManager", "❌ 补救注册成功但 DeviceId 仍为空，无法绑定账号")
                        return
                    }

                    bindUserAccount(context, userId, familyId)
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    Log.e("PushManager", "❌ 补救注册失败: $errorCode - $errorMessage，无法绑定账号")
                }
            })
            // Returning here keeps bindUserAccount from running until the register callback fires.
            return
        } else {
            Log.i("PushManager", "✅ DeviceId 已生成: $deviceId，开始绑定账号: $userId")
            bindUserAccount(context, userId, familyId)
        }
    }


    /**
     * 设置设备标签（精准推送目标）
     */
    fun bindTags(context: Context, tags: List<String>) {
        // An empty list returns without any SDK call or log.
        if (tags.isEmpty()) return

        // 使用设备标签通道 (target=1)
        val pushService = PushServiceFactory.getCloudPushService()
        pushService.bindTag(CloudPushService.DEVICE_TARGET, tags.toTypedArray(), null, object : CommonCallback {
            override fun onSuccess(response: String?) {
                Log.i("PushManager", "✅ 设备标签绑定成功 (Target: DEVICE): ${tags.joinToString(", ")}");
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                Log.e("PushManager", "❌ 设备标签绑定失败: $errorCode - $errorMessage")
            }
        });
    }

    // ---------------------- 推送解绑逻辑 ----------------------

    /**
     * 解绑推送账号，成功后清除推送绑定状态
     */
    fun unbindAccount(context: Context) {
        val pushService = PushServiceFactory.getCloudPushService();

        // 1. 解绑账号
        pushService.unbindAccount(object : CommonCallback {
            override fun onFailed(errorCode: String?, errorMessage: String?) {
                Log.e("PushManager", "❌ 推送账号解绑失败: $errorCode - $errorMessage");
            }

            override fun onSuccess(response: String?) {
                Log.i("PushManager", "✅ 推送账号解绑成功");
                // Cleanup runs only on a successful unbind, so after a failure the alias and tags
                // remain bound.
                clearPushBindings(context);
            }
        });
    }

    /**
     * Runs after a successful account bind and builds the device tag list and alias; it needs the
     * service instance passed in to call addAlias.
     */
    class BindAccountCallback(
        private val userId: String,
        private val familyId: Int?,
        private val context: Context,
        private val cloudPushService: CloudPushService
    ) : CommonCallback {
        override fun onFailed(errorCode: String?, errorMessage: String?) {
            Log.e("PushManager", "❌ 推送账号绑定失败 | UserID: $userId | Error: $errorCode - $errorMessage");
        }

        override fun onSuccess(response: String?) {
            Log.i("PushManager", "✅ 推送账号绑定成功 | UserID: $userId");

            val tags = mutableListOf("Android")
            // 安全访问 familyId
            if (familyId != null && familyId > 0) {
                tags.add("family_$familyId")
                Log.i("PushManager", "添加家庭标签: family_$familyId");
            }

            val model = Build.MODEL;
            if (model.isNotEmpty()) {
                // 添加型号标签
                val modelAlias = model.replace(Regex("[^a-zA-Z0-9_]"), "_");
                tags.add(modelAlias);
            }

            // The tag bind is not awaited, so the alias is added whether or not tagging succeeds.
            bindTags(context, tags)
            // 设置设备别名：厂商_型号
            val aliasRaw = "${Build.MANUFACTURER}_${Build.MODEL}";
            // 将字母、数字、下划线以外的字符替换为下划线
            val modelAlias = aliasRaw.replace(Regex("[^a-zA-Z0-9_]"), "_");

            cloudPushService.addAlias(modelAlias, AddAliasCallback(modelAlias));
        }

        /**
         * Holds the alias only so that the success log can name it.
         */
        class AddAliasCallback(private val modelAlias: String) : CommonCallback {
            override fun onFailed(errorCode: String?, errorMessage: String?) {
                Log.e("PushManager", "推送别名设置失败: $errorCode - $errorMessage");
            }

            override fun onSuccess(s: String?) {
                Log.i("PushManager", "✅ 推送别名设置成功: $modelAlias");
            }
        }
    }
}
