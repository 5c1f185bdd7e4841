// Stand-in for the QQ SDK's Tencent entry point (the SDK is not served here): the privacy grant is
// only logged, since the shares here go through the QQ app itself.
package com.tencent.tauth;

import android.util.Log;

public class Tencent {
    public static void setIsPermissionGranted(boolean granted) {
        Log.i("Tencent", "setIsPermissionGranted " + granted);
    }
}
