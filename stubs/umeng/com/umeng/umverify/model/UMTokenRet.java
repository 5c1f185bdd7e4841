// Stand-in for the Umeng one-tap sign-in SDK's result (the SDK is not served here): read from the
// JSON text a listener receives.
package com.umeng.umverify.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UMTokenRet {
    private String code;
    private String msg;
    private String token;
    private String vendorName;

    public static UMTokenRet fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        UMTokenRet ret = new UMTokenRet();
        ret.code = object.optString("code", null);
        ret.msg = object.optString("msg", null);
        ret.token = object.optString("token", null);
        ret.vendorName = object.optString("vendorName", null);
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public String getVendorName() {
        return vendorName;
    }
}
