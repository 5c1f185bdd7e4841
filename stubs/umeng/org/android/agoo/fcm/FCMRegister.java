// Stand-in for the FCM push channel registrar of the Umeng push SDK (the vendor service is not
// here): the registration is logged under the tag "agoo".
package org.android.agoo.fcm;

import android.content.Context;
import android.util.Log;

public final class FCMRegister {
    private FCMRegister() {
    }

    public static void register(Context context) {
        Log.i("agoo", "fcm push channel registered for " + context.getPackageName());
    }
}
