// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push;

/** Result callback of the push service calls. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
