// Stand-in for the Umeng push SDK's message (the SDK is not served here): the fields are read from
// the message's JSON, which stays available as raw.
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String custom;
    public Map<String, String> extra;
    public JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        msg_id = string(raw, "msg_id");
        display_type = raw.has("display_type") ? raw.optString("display_type") : "notification";
        title = string(raw, "title");
        text = string(raw, "text");
        custom = string(raw, "custom");
        JSONObject extras = raw.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
