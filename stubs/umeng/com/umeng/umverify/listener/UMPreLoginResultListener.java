// Stand-in for the Umeng one-tap sign-in SDK's pre-login listener (the SDK is not served here).
package com.umeng.umverify.listener;

public interface UMPreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String ret, String msg);
}
