// Stand-in for the vivo push channel registrar of the Umeng push SDK (the vendor service is not
// here): the registration is logged under the tag "agoo".
package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

public final class VivoRegister {
    private VivoRegister() {
    }

    public static void register(Context context) {
        Log.i("agoo", "vivo push channel registered for " + context.getPackageName());
    }
}
