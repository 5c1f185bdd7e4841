// Stand-in for the phone sign-in SDK's ExceptionProcessor (not served anywhere): the SDK's sink for
// exceptions its callbacks catch. Holds only what TokenMaskUpdateCallback calls.
package com.mobile.auth.gatewayauth;

import android.util.Log;

public final class ExceptionProcessor {
    private static final String TAG = "ExceptionProcessor";

    private ExceptionProcessor() {}

    /** Reports a caught exception to the log, so that it stops here instead of reaching the caller. */
    public static void processException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
