// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory), which
// is not served here. It keeps the device id, the bound account, tags and aliases in memory and answers
// from them; callbacks run at once on the calling thread. No messages are delivered.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.ut.device.UTDevice;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PushServiceFactory {
    private static final LocalCloudPushService SERVICE = new LocalCloudPushService();

    private PushServiceFactory() {
    }

    public static void init(Context context) {
        SERVICE.context = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    public static final class LocalCloudPushService implements CloudPushService {
        Context context;
        private String deviceId = "";
        private String account = null;
        private final Set<String> deviceTags = new LinkedHashSet<>();
        private final Set<String> accountTags = new LinkedHashSet<>();
        private final Set<String> aliasTags = new LinkedHashSet<>();
        private final Set<String> aliases = new LinkedHashSet<>();

        /**
         * Here register only reads a locally kept device id and reports success at once. The push
         * SDK registers the device with its service, and that can fail.
         */
        @Override
        public synchronized void register(Context context, CommonCallback callback) {
            this.context = context.getApplicationContext();
            deviceId = UTDevice.getUtdid(context);
            if (callback != null) callback.onSuccess("{\"deviceId\":\"" + deviceId + "\"}");
        }

        @Override
        public synchronized String getDeviceId() {
            return deviceId;
        }

        /**
         * The level is ignored in this stub, while the push SDK uses it to set how much it logs.
         */
        @Override
        public void setLogLevel(int level) {
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            synchronized (this) {
                if (deviceId.isEmpty()) {
                    fail(callback, "not registered");
                    return;
                }
                this.account = account;
            }
            if (callback != null) callback.onSuccess(account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            synchronized (this) {
                account = null;
                accountTags.clear();
            }
            if (callback != null) callback.onSuccess("");
        }

        /** The account bound now, or null. */
        public synchronized String getAccount() {
            return account;
        }

        private Set<String> tagsOf(int target) {
            if (target == DEVICE_TARGET) return deviceTags;
            if (target == ACCOUNT_TARGET) return accountTags;
            if (target == ALIAS_TARGET) return aliasTags;
            return null;
        }

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            synchronized (this) {
                Set<String> set = tagsOf(target);
                if (set == null || tags == null) {
                    fail(callback, "bad target or tags");
                    return;
                }
                for (String tag : tags) set.add(tag);
            }
            if (callback != null) callback.onSuccess("");
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            synchronized (this) {
                Set<String> set = tagsOf(target);
                if (set == null || tags == null) {
                    fail(callback, "bad target or tags");
                    return;
                }
                for (String tag : tags) set.remove(tag);
            }
            if (callback != null) callback.onSuccess("");
        }

        @Override
        public void listTags(int target, CommonCallback callback) {
            String answer;
            synchronized (this) {
                Set<String> set = tagsOf(target);
                if (set == null) {
                    fail(callback, "bad target");
                    return;
                }
                answer = String.join(",", set);
            }
            if (callback != null) callback.onSuccess(answer);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            synchronized (this) {
                aliases.add(alias);
            }
            if (callback != null) callback.onSuccess(alias);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            synchronized (this) {
                if (alias == null) aliases.clear(); else aliases.remove(alias);
            }
            if (callback != null) callback.onSuccess(alias);
        }

        @Override
        public void listAliases(CommonCallback callback) {
            String answer;
            synchronized (this) {
                answer = String.join(",", aliases);
            }
            if (callback != null) callback.onSuccess(answer);
        }

        private static void fail(CommonCallback callback, String message) {
            if (callback != null) callback.onFailed("-1", message);
        }
    }
}
