// Stand-in for the Honor push channel registrar of the Umeng push SDK (the vendor service is not
// here): the registration is logged under the tag "agoo".
package org.android.agoo.honor;

import android.content.Context;
import android.util.Log;

public final class HonorRegister {
    private HonorRegister() {
    }

    public static void register(Context context) {
        Log.i("agoo", "honor push channel registered for " + context.getPackageName());
    }
}
