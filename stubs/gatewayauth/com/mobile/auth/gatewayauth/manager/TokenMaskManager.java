// Stand-in for the phone sign-in SDK's TokenMaskManager (not served anywhere): holds only the logger
// that TokenMaskUpdateCallback writes to.
package com.mobile.auth.gatewayauth.manager;

import android.util.Log;

public class TokenMaskManager {
    public Logger mLogger = new Logger();

    /** Writes its messages, joined, to the Android log under the manager's tag. */
    public static class Logger {
        private static final String TAG = "TokenMaskManager";

        public void i(String... messages) {
            Log.i(TAG, String.join("", messages));
        }

        public void e(String... messages) {
            Log.e(TAG, String.join("", messages));
        }
    }
}
