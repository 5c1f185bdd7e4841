// Stand-in for the Umeng crash SDK's UMCrash (the SDK is not served here): custom logs and the
// user id are logged under the tag "UMCrash"; once enabled, an uncaught crash on any thread is
// logged there too before the previous handler gets it.
package com.umeng.umcrash;

import android.util.Log;

public final class UMCrash {
    private static final String TAG = "UMCrash";
    private static boolean handlerInstalled;

    private UMCrash() {
    }

    public static void generateCustomLog(Throwable error, String type) {
        Log.e(TAG, "custom log type=" + type, error);
    }

    public static void setUserIdentifier(String userId) {
        Log.i(TAG, "setUserIdentifier " + userId);
    }

    public static synchronized void enableKillProcessAfterCrash(boolean kill) {
        Log.i(TAG, "enableKillProcessAfterCrash " + kill);
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(TAG, "crash on thread " + thread.getName(), error);
            // The previous handler ends the process on a device; the stand-in never ends it itself.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
