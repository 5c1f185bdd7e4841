// Stand-in for the Umeng share SDK's image (the SDK is not served here): an image given by URL or
// as a bitmap, with an optional thumbnail.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    private final String url;
    private final Bitmap bitmap;
    private UMImage thumb;

    public UMImage(Context context, String url) {
        this.url = url;
        this.bitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.url = null;
        this.bitmap = bitmap;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** Null for a bitmap image. */
    public String getUrl() {
        return url;
    }

    /** Null for an image given by URL. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
