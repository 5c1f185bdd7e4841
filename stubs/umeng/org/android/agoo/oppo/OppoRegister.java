// Stand-in for the OPPO push channel registrar of the Umeng push SDK (the vendor service is not
// here): the registration is logged under the tag "agoo".
package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        Log.i("agoo", "oppo push channel registered for " + context.getPackageName() + " appKey=" + appKey);
    }
}
