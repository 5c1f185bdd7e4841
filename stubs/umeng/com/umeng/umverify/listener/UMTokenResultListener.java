// Stand-in for the Umeng one-tap sign-in SDK's token listener (the SDK is not served here): each
// result is a JSON text that UMTokenRet reads.
package com.umeng.umverify.listener;

public interface UMTokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
