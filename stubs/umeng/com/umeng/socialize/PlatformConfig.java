// Stand-in for the Umeng share SDK's platform keys (the SDK is not served here): the shares here go
// through the platforms' own apps, which need no keys, so the keys are only logged. The file
// provider authorities are kept: ShareAction hands images to the apps through them.
package com.umeng.socialize;

import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

public final class PlatformConfig {
    private static final String TAG = "PlatformConfig";
    private static volatile String wxFileProvider;
    private static volatile String qqFileProvider;
    private static volatile String sinaFileProvider;

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appSecret) {
        Log.i(TAG, "weixin appId=" + appId);
    }

    public static void setQQZone(String appId, String appKey) {
        Log.i(TAG, "qq appId=" + appId);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        Log.i(TAG, "sina appKey=" + appKey + " redirect=" + redirectUrl);
    }

    public static void setWXFileProvider(String authority) {
        wxFileProvider = authority;
        Log.i(TAG, "weixin file provider " + authority);
    }

    public static void setQQFileProvider(String authority) {
        qqFileProvider = authority;
        Log.i(TAG, "qq file provider " + authority);
    }

    public static void setSinaFileProvider(String authority) {
        sinaFileProvider = authority;
        Log.i(TAG, "sina file provider " + authority);
    }

    /** The authority set for the platform's app, null before initShare sets it. */
    static String fileProvider(SHARE_MEDIA platform) {
        switch (platform) {
            case QQ:
            case QZONE:
                return qqFileProvider;
            case SINA:
                return sinaFileProvider;
            default:
                return wxFileProvider;
        }
    }
}
