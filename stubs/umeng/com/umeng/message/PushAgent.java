// Stand-in for the Umeng push SDK's PushAgent (the SDK is not served here; there is no push
// server). One agent per application keeps its handlers and its aliases per type; register makes
// the registration id from the app key UMConfigure was given and the device id. Messages and
// clicks reach the handlers when the host hands them over (the example host's push steps).
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static final Map<Context, PushAgent> AGENTS = new WeakHashMap<>();

    private final Context context;
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private volatile String registrationId;
    private volatile UmengMessageHandler messageHandler;
    private volatile UmengNotificationClickHandler notificationClickHandler;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context application = context.getApplicationContext();
        PushAgent agent = AGENTS.get(application);
        if (agent == null) {
            agent = new PushAgent(application);
            AGENTS.put(application, agent);
        }
        return agent;
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart " + context.getPackageName());
    }

    public void register(UPushRegisterCallback callback) {
        String appKey = UMConfigure.appKey(context);
        if (appKey.isEmpty()) {
            callback.onFailure("NO_APP_KEY", "UMConfigure.init was given no app key");
            return;
        }
        registrationId = UMConfigure.sha256(appKey + "|" + UMConfigure.getUMIDString(context));
        callback.onSuccess(registrationId);
    }

    /** Null until register succeeds. */
    public String getRegistrationId() {
        return registrationId;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void addAlias(String alias, String type, UPushAliasCallback callback) {
        if (alias.isEmpty() || type.isEmpty()) {
            callback.onMessage(false, "alias and type must not be empty");
            return;
        }
        synchronized (aliases) {
            aliases.computeIfAbsent(type, key -> new HashSet<>()).add(alias);
        }
        callback.onMessage(true, "alias " + alias + " bound as " + type);
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        boolean removed;
        synchronized (aliases) {
            Set<String> bound = aliases.get(type);
            removed = bound != null && bound.remove(alias);
        }
        callback.onMessage(removed, removed ? "alias " + alias + " unbound from " + type : "alias " + alias + " is not bound as " + type);
    }
}
