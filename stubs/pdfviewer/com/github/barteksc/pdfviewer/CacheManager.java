// Stand-in for the PDF viewer's CacheManager (android-pdf-viewer fork, not served anywhere): holds the
// rendered tiles (page parts) and thumbnails of the open document. It renders nothing; tiles come in
// through cachePart and cacheThumbnail.
package com.github.barteksc.pdfviewer;

import android.graphics.RectF;

import com.github.barteksc.pdfviewer.model.PagePart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheManager {
    // A set is what one raster asked for: parts of earlier sets, then those of the current one.
    private final List<PagePart> passiveParts = new ArrayList<>();
    private final List<PagePart> activeParts = new ArrayList<>();
    private final List<PagePart> thumbnails = new ArrayList<>();

    /** Takes a rendered tile into the current set. */
    public void cachePart(PagePart part) {
        activeParts.add(part);
    }

    public void cacheThumbnail(PagePart part) {
        thumbnails.add(part);
    }

    /** Starts a new set: the parts cached so far become the older set. */
    public void makeANewSet() {
        passiveParts.addAll(activeParts);
        activeParts.clear();
    }

    /**
     * Gives the cached part with this page and bounds the new order and moves it into the current
     * set. Returns false when no such part is cached.
     */
    public boolean upPartIfContained(int page, RectF pageRelativeBounds, int toOrder) {
        PagePart part = take(activeParts, page, pageRelativeBounds);
        if (part == null) part = take(passiveParts, page, pageRelativeBounds);
        if (part == null) return false;
        part.cacheOrder = toOrder;
        activeParts.add(part);
        return true;
    }

    private static PagePart take(List<PagePart> parts, int page, RectF bounds) {
        for (Iterator<PagePart> iterator = parts.iterator(); iterator.hasNext(); ) {
            PagePart part = iterator.next();
            if (part.page == page && part.pageRelativeBounds.equals(bounds)) {
                iterator.remove();
                return part;
            }
        }
        return null;
    }

    /** All cached parts, the older set first, in a list of the caller's own. */
    public List<PagePart> getPageParts() {
        List<PagePart> parts = new ArrayList<>(passiveParts);
        parts.addAll(activeParts);
        return parts;
    }

    public List<PagePart> getThumbnails() {
        return new ArrayList<>(thumbnails);
    }

    void recycle() {
        passiveParts.clear();
        activeParts.clear();
        thumbnails.clear();
    }
}
