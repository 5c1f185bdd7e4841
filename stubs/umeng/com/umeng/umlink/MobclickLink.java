// Stand-in for the Umeng link SDK's MobclickLink (the SDK is not served here): a link's path and
// query become onLink's arguments. Install parameters come from the link server after a fresh
// install: here the host says which link the app was installed from (setInstallLink), and
// getInstallParams answers that link's query parameters and the link, or an error when none is known.
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public final class MobclickLink {
    private static volatile Uri installLink;

    private MobclickLink() {
    }

    public static void setInstallLink(Uri link) {
        installLink = link;
    }

    public static void getInstallParams(Context context, UMLinkListener listener) {
        Uri link = installLink;
        if (link == null) {
            listener.onError("No install params for " + context.getPackageName());
            return;
        }
        listener.onInstall(params(link), link);
    }

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (uri == null || uri.isOpaque()) {
            listener.onError("Not a link: " + uri);
            return;
        }
        listener.onLink(uri.getPath(), params(uri));
    }

    private static HashMap<String, String> params(Uri uri) {
        HashMap<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
