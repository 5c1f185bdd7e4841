// Stand-in for the Umeng link SDK's MobclickLink (the SDK is not served here): a link's path and
// query become onLink's arguments. Install parameters come from the link server after a fresh
// install; there is none here, so getInstallParams reports that none are known.
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public final class MobclickLink {
    private MobclickLink() {
    }

    public static void getInstallParams(Context context, UMLinkListener listener) {
        listener.onError("No install params for " + context.getPackageName());
    }

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (uri == null || uri.isOpaque()) {
            listener.onError("Not a link: " + uri);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        listener.onLink(uri.getPath(), params);
    }
}
