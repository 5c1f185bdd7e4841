// Stand-in for the Umeng one-tap sign-in SDK's page click listener (the SDK is not served here).
package com.umeng.umverify.listener;

import android.content.Context;

public interface UMAuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
