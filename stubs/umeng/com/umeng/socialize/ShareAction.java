// Stand-in for the Umeng share SDK's ShareAction (the SDK is not served here): share() hands the
// text, web page or image to the platform's app with an ACTION_SEND intent and reports success,
// or reports an error when that app is not installed or cannot be started. A bitmap goes to the
// cache folder and out through the file provider initShare set.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMWeb web;
    private UMImage image;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) {
            callback.onStart(platform);
        }
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new IllegalStateException(platform + " app is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.getPackageName());
        try {
            if (image != null) {
                intent.setType("image/*");
                if (image.getBitmap() != null) {
                    String authority = PlatformConfig.fileProvider(platform);
                    if (authority == null) {
                        throw new IllegalStateException("No file provider set for " + platform);
                    }
                    Uri uri = FileProvider.getUriForFile(activity, authority, saveBitmap(image.getBitmap()));
                    intent.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, image.getUrl());
                }
            } else if (web != null) {
                intent.setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, web.getTitle()).putExtra(Intent.EXTRA_TEXT, web.getUrl());
            } else {
                intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            }
            activity.startActivity(intent);
        } catch (IOException | RuntimeException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
            return;
        }
        // Success is reported as soon as the platform's app has been started, whether or not the
        // user goes on to share; in Umeng the result comes back from the platform once the share
        // finishes.
        if (callback != null) {
            callback.onResult(platform);
        }
    }

    private File saveBitmap(Bitmap bitmap) throws IOException {
        File file = new File(activity.getCacheDir(), "umeng_share_" + System.nanoTime() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
