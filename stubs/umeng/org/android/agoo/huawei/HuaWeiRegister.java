// Stand-in for the Huawei push channel registrar of the Umeng push SDK (the vendor service is not
// here): the registration is logged under the tag "agoo".
package org.android.agoo.huawei;

import android.content.Context;
import android.util.Log;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        Log.i("agoo", "huawei push channel registered for " + context.getPackageName());
    }
}
