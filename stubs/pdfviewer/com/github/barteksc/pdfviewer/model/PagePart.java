// Stand-in for the PDF viewer's PagePart (android-pdf-viewer fork, not served anywhere): one rendered
// tile of a page, as the tile cache holds it.
package com.github.barteksc.pdfviewer.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class PagePart {
    public final int page;
    public final Bitmap renderedBitmap;
    /** The tile's place on its page, each edge a fraction (0..1) of the page's width or height. */
    public final RectF pageRelativeBounds;
    /** The cache's rank for the tile: a higher order is kept longer. */
    public int cacheOrder;

    public PagePart(int page, Bitmap renderedBitmap, RectF pageRelativeBounds, int cacheOrder) {
        this.page = page;
        this.renderedBitmap = renderedBitmap;
        this.pageRelativeBounds = pageRelativeBounds;
        this.cacheOrder = cacheOrder;
    }
}
