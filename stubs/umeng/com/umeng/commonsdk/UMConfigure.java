// Stand-in for the Umeng common SDK's UMConfigure (the SDK is not served here). It keeps the app
// key, channel and policy choice in the app's own preferences, logs what it is given, and makes
// the device id from the device's own identifiers.
package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static final String TAG = "UMConfigure";

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void preInit(Context context, String appKey, String channel) {
        prefs(context).edit().putString("appKey", appKey).putString("channel", channel).apply();
        Log.i(TAG, "preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        prefs(context).edit()
                .putString("appKey", appKey)
                .putString("channel", channel)
                .putString("pushSecret", pushSecret)
                .apply();
        Log.i(TAG, "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        prefs(context).edit().putBoolean("policyGranted", granted).apply();
        Log.i(TAG, "submitPolicyGrantResult " + granted);
    }

    /** An id made from the device: the same device and app always give the same id. */
    public static String getUMIDString(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + context.getPackageName();
        return UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The app key init or preInit was given, "" before either; the push stand-in registers with it. */
    public static String appKey(Context context) {
        String appKey = prefs(context).getString("appKey", null);
        return appKey == null ? "" : appKey;
    }

    /** The lowercase hex SHA-256 of the text's UTF-8 bytes; the push and sign-in stand-ins make their ids with it. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_common", Context.MODE_PRIVATE);
    }
}
