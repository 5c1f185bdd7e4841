// Stand-in for the PDF viewer's PdfFile (android-pdf-viewer fork, not served anywhere): the open
// document's page sizes, laid out one after another along the scroll axis inside the content padding.
// It decodes nothing: the sizes are given.
package com.github.barteksc.pdfviewer;

import android.graphics.Rect;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.List;

public class PdfFile {
    private final boolean vertical;
    private final List<SizeF> pageSizes;
    private final Rect padding;
    private float maxPageWidth;
    private float maxPageHeight;

    PdfFile(boolean vertical, List<SizeF> pageSizes, Rect padding) {
        this.vertical = vertical;
        this.pageSizes = new ArrayList<>(pageSizes);
        this.padding = new Rect(padding);
        for (SizeF size : pageSizes) {
            maxPageWidth = Math.max(maxPageWidth, size.getWidth());
            maxPageHeight = Math.max(maxPageHeight, size.getHeight());
        }
    }

    public int getPagesCount() {
        return pageSizes.size();
    }

    /** The page's size at zoom 1. */
    public SizeF getPageSize(int page) {
        return pageSizes.get(page);
    }

    /** Where the page starts along the scroll axis at this zoom: the padding, then the pages before it. */
    public float getPageOffset(int page, float zoom) {
        float offset = vertical ? padding.top : padding.left;
        for (int i = 0; i < page; i++) {
            offset += vertical ? pageSizes.get(i).getHeight() : pageSizes.get(i).getWidth();
        }
        return offset * zoom;
    }

    /** The widest page with the side padding. */
    public float getMaxPageWidth() {
        return maxPageWidth + padding.left + padding.right;
    }

    /** The tallest page with the top and bottom padding. */
    public float getMaxPageHeight() {
        return maxPageHeight + padding.top + padding.bottom;
    }
}
