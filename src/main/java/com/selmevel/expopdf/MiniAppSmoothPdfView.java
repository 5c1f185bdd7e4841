/*
 * Takes over the drawing of cached page tiles during and after a two-finger pinch, and throttles
 * re-rendering while the pinch lasts. When a pinch starts, every cached detail tile is marked as
 * fully opaque. The rendering handler is replaced with a fresh one, and the on-screen tiles get
 * raised cache priorities so they stay in the cache. onDraw then paints thumbnails, then detail
 * tiles ordered coarse to fine, fading a new tile in only where an opaque coarser tile covers it.
 * Once the finger lifts and the last queued render has settled, the tracked tiles are dropped and
 * their recorded cache orders are restored; gestureGeneration makes callbacks from earlier
 * gestures do nothing.
 */
package com.selmevel.expopdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.MotionEvent;

import com.github.barteksc.pdfviewer.CacheManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.RenderingHandler;
import com.github.barteksc.pdfviewer.model.PagePart;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MiniAppSmoothPdfView extends PDFView {
    /**
     * Length of the fade-in: a tile drawn 40 ms after it appeared gets alpha 40*255/80 = 127, and
     * after 80 ms it gets 255.
     */
    private static final long TILE_FADE_MS = 80;
    /**
     * Minimum gap between throttled render passes. beginPinch backdates lastRasterTime by this
     * amount so the first request in a gesture runs with no delay.
     */
    private static final long RASTER_INTERVAL_MS = 48;
    /**
     * Sorts by page, then lowest resolution first. Finer tiles therefore paint over coarser ones,
     * and hasDetailUnderlay only needs to look at earlier indices for coarser cover.
     */
    private static final Comparator<PagePart> BY_RESOLUTION = (a, b) -> {
        final int pageDiff = Integer.compare(a.page, b.page);
        if (pageDiff != 0) return pageDiff;
        return Float.compare(resolution(a), resolution(b));
    };

    /**
     * Scratch state shared by all tiles: the paint's alpha, source, destination and tilePageX/Y
     * are overwritten for each tile, so positionTile must run right before the draw that uses
     * them.
     */
    private final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();
    /**
     * Holds each protected tile's cache order as it was when the tile was first protected, so that
     * order can be put back on release.
     */
    private final IdentityHashMap<PagePart, Integer> protectedTiles = new IdentityHashMap<>();
    /**
     * Fade state for each tile while refining. An entry whose seenFrame misses the latest frame is
     * pruned at the end of onDraw.
     */
    private final IdentityHashMap<PagePart, TileFade> tiles = new IdentityHashMap<>();

    private boolean orderedDrawing;
    private boolean pinching;
    private boolean refining;
    private long frameGeneration;
    private float tilePageX;
    private float tilePageY;
    private boolean nightMode;
    private long lastRasterTime;
    /**
     * Incremented on each pinch start and on detach, so a pending final-render callback from an
     * older gesture sees a mismatch and returns.
     */
    private long gestureGeneration;
    private boolean awaitingFinalRaster;
    private boolean rasterScheduled;

    /**
     * appearedAt is when the tile was first drawn while refining. The code only ever raises alpha,
     * never lowers it.
     */
    private static final class TileFade {
        TileFade(long now) {
            appearedAt = now;
        }

        final long appearedAt;
        long seenFrame;
        int alpha;
    }

    public MiniAppSmoothPdfView(Context context) {
        super(context, null);
    }

    /**
     * The matrix inverts each colour channel and keeps alpha: white (255) becomes 0 and black
     * becomes 255. Night mode also picks a black fill when there is no background drawable.
     */
    public void setPreviewNightMode(boolean enabled) {
        nightMode = enabled;
        tilePaint.setColorFilter(enabled
            ? new ColorMatrixColorFilter(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
            })
            : null);
    }

    /**
     * Releases the old protection first so the recorded cache orders are restored before being
     * captured again. When not already refining, seeds every cached tile with an appearedAt
     * already TILE_FADE_MS in the past and alpha 255, so existing tiles stay solid.
     */
    private void beginPinch() {
        releaseProtectedTiles();
        if (!refining) {
            tiles.clear();
            long visibleAt = SystemClock.uptimeMillis() - TILE_FADE_MS;
            for (PagePart part : getCacheManager$android_pdf_viewer_release().getPageParts()) {
                TileFade fade = new TileFade(visibleAt);
                fade.alpha = 255;
                tiles.put(part, fade);
            }
        }
        orderedDrawing = true;
        pinching = true;
        refining = true;
        awaitingFinalRaster = false;
        gestureGeneration++;
        lastRasterTime = SystemClock.uptimeMillis() - RASTER_INTERVAL_MS;

        // Stops the current handler, drops its pending messages of code 1, and installs a new
        // handler on the same looper.
        RenderingHandler handler = getRenderingHandler$android_pdf_viewer_release();
        if (handler != null) {
            handler.stop();
            handler.removeMessages(1);
            handler = new RenderingHandler(handler.getLooper(), this);
            handler.start();
            setRenderingHandler$android_pdf_viewer_release(handler);
        }
        // Runs after seeding, because only opaque tiles that are tracked qualify for protection.
        protectVisibleTiles();
    }

    /**
     * Clears the scheduled flag first so the next pose change can schedule again, then re-raises
     * protected priorities before asking the library to load pages for the current offset.
     */
    private final Runnable rasterLatestPose = () -> {
        rasterScheduled = false;
        if (pinching && !isRecycled() && isAttachedToWindow()) {
            lastRasterTime = SystemClock.uptimeMillis();
            applyProtectedPriorities();
            loadPageByOffset();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Only the pointer that starts a second touch begins a pinch; a third pointer during an
        // active pinch does not restart it.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2 && !pinching) {
            beginPinch();
        }
        // Records the pose before the library handles the event, so a change in zoom or offset can
        // be detected afterwards.
        final float oldZoom = getZoom();
        final float oldOffsetX = getCurrentXOffset();
        final float oldOffsetY = getCurrentYOffset();
        final boolean superRenderDuringScale = doRenderDuringScale();
        // While pinching, the library's own render-during-scale is suspended and
        // rasterization is throttled through requestLatestRaster instead.
        if (pinching && superRenderDuringScale) {
            enableRenderDuringScale(false);
        }

        if (pinching && (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL
            || action == MotionEvent.ACTION_POINTER_UP)) {
            applyProtectedPriorities();
        }

        final boolean handled;
        try {
            handled = super.dispatchTouchEvent(event);
        } finally {
            // Restores the library setting even if the library's handler throws.
            if (superRenderDuringScale) enableRenderDuringScale(true);
        }

        // Because && binds tighter than ||, the pointer-count test applies only to POINTER_UP. The
        // count still includes the lifting pointer, so a count of 2 means one finger remains.
        if (pinching && (action == MotionEvent.ACTION_CANCEL
            || action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2)) {
            pinching = false;
            removeCallbacks(rasterLatestPose);
            rasterScheduled = false;
            finishRaster(gestureGeneration);
            return handled;
        }

        // A render is requested only when the library setting was on and the pose actually moved.
        final boolean poseChanged = pinching
            && superRenderDuringScale
            && (oldZoom != getZoom()
            || oldOffsetX != getCurrentXOffset()
            || oldOffsetY != getCurrentYOffset());
        if (poseChanged) requestLatestRaster();
        return handled;
    }

    /**
     * Merges requests so at most one is pending. For example, with the last render at 1000 and now
     * at 1030, the delay is 18 ms; after more than 48 ms it is 0. If postDelayed fails, the flag
     * stays false.
     */
    private void requestLatestRaster() {
        if (rasterScheduled) return;
        final long delay = Math.max(0, lastRasterTime + RASTER_INTERVAL_MS - SystemClock.uptimeMillis());
        rasterScheduled = postDelayed(rasterLatestPose, delay);
    }

    /**
     * Posts through the rendering handler's queue and then back to the UI thread, so the
     * invalidate runs after the render work already queued. With no handler, or a failed post, the
     * flag is cleared at once so onDraw can finish refining.
     */
    private void finishRaster(long generation) {
        awaitingFinalRaster = true;
        RenderingHandler handler = getRenderingHandler$android_pdf_viewer_release();
        if (handler == null || !handler.post(() -> post(() -> {
            if (generation != gestureGeneration || pinching || !isAttachedToWindow()) return;
            awaitingFinalRaster = false;
            invalidate();
        }))) {
            awaitingFinalRaster = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the library's own drawing when ordered mode is off, the view is recycled, no
        // document is loaded, or draw callbacks are set, since this path never calls those
        // callbacks.
        if (!orderedDrawing || isRecycled() || pdfFile == null
            || getCallbacks().getOnDraw() != null || getCallbacks().getOnDrawAll() != null) {
            super.onDraw(canvas);
            if (isRecycled()) {
                tiles.clear(); protectedTiles.clear(); refining = false; orderedDrawing = false;
            }
            return;
        }

        Drawable background = getBackground();
        if (background == null) canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
        else background.draw(canvas);

        // The canvas carries the scroll offset; positionTile adds each page's own origin.
        int saveCount = canvas.save();
        canvas.translate(getCurrentXOffset(), getCurrentYOffset());
        List<PagePart> thumbnails = getCacheManager$android_pdf_viewer_release().getThumbnails();
        // Thumbnails are drawn fully opaque beneath the detail tiles.
        for (int i = 0; i < thumbnails.size(); i++) drawTile(canvas, thumbnails.get(i), 255);

        List<PagePart> details = getCacheManager$android_pdf_viewer_release().getPageParts();
        details.sort(BY_RESOLUTION);
        long now = SystemClock.uptimeMillis();
        long generation = ++frameGeneration;
        boolean animating = false;
        for (int i = 0; i < details.size(); i++) {
            PagePart part = details.get(i);
            // Outside refinement, detail tiles are drawn solid and get no fade tracking.
            if (!refining) {
                drawTile(canvas, part, 255);
                continue;
            }
            TileFade fade = tiles.get(part);
            if (fade == null) {
                fade = new TileFade(now);
                tiles.put(part, fade);
            }
            fade.seenFrame = generation;
            // Keep seamless tiles solid immediately.  Fade only when a higher-
            // resolution tile has actually replaced lower-resolution coverage.
            if (fade.alpha < 255) {
                int fadeAlpha = hasDetailUnderlay(details, i)
                    ? (int) Math.min(255, Math.max(0, now - fade.appearedAt) * 255 / TILE_FADE_MS)
                    : 255;
                fade.alpha = Math.max(fade.alpha, fadeAlpha);
            }
            // Only tiles that were actually drawn on screen and are still translucent keep the
            // animation going.
            if (drawTile(canvas, part, fade.alpha) && fade.alpha < 255) animating = true;
        }
        canvas.restoreToCount(saveCount);

        Iterator<Map.Entry<PagePart, TileFade>> iterator = tiles.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().seenFrame != generation) iterator.remove();
        }
        // Keeps redrawing while any tile is fading. Otherwise, once the pinch has ended and the
        // final render has settled, it leaves refinement and restores the cache orders.
        if (animating) {
            postInvalidateOnAnimation();
        } else if (!pinching && !awaitingFinalRaster) {
            refining = false;
            tiles.clear();
            releaseProtectedTiles();
        }
    }

    /**
     * Protects only tracked, fully opaque tiles that positionTile finds on screen.
     */
    private void protectVisibleTiles() {
        if (isRecycled() || pdfFile == null) return;
        if (getCallbacks().getOnDraw() != null || getCallbacks().getOnDrawAll() != null) return;

        for (PagePart part : getCacheManager$android_pdf_viewer_release().getPageParts()) {
            TileFade fade = tiles.get(part);
            if (fade == null || fade.alpha != 255 || !positionTile(part)) continue;
            // Remember the original cache order so it can be restored on release.
            protectedTiles.put(part, part.cacheOrder);
        }
        applyProtectedPriorities();
    }

    /**
     * Raises the cache order of every protected tile that still has a bitmap,
     * ranking higher-resolution tiles above lower-resolution ones.
     */
    private void applyProtectedPriorities() {
        if (protectedTiles.isEmpty()) return;
        CacheManager cacheManager = getCacheManager$android_pdf_viewer_release();
        cacheManager.makeANewSet();
        for (PagePart part : protectedTiles.keySet()) {
            if (part.renderedBitmap == null || part.renderedBitmap.isRecycled()) continue;
            // Example: resolution 2.5 gives 2 + 1073741823 = 1073741825. The cap of 100000000
            // keeps the largest value at 1173741823, below Integer.MAX_VALUE.
            int priority = (int) Math.min(100000000f, resolution(part)) + 1073741823;
            cacheManager.upPartIfContained(
                part.page,
                part.pageRelativeBounds,
                priority
            );
        }
    }

    /**
     * Tiles whose bitmap is gone are skipped, and the map is emptied either way.
     */
    private void releaseProtectedTiles() {
        if (protectedTiles.isEmpty()) return;
        CacheManager cacheManager = getCacheManager$android_pdf_viewer_release();
        cacheManager.makeANewSet();
        for (Map.Entry<PagePart, Integer> entry : protectedTiles.entrySet()) {
            PagePart part = entry.getKey();
            if (part.renderedBitmap == null || part.renderedBitmap.isRecycled()) continue;
            cacheManager.upPartIfContained(
                part.page,
                part.pageRelativeBounds,
                entry.getValue()
            );
        }
        protectedTiles.clear();
    }

    /**
     * Gives bitmap pixels per unit of page-relative size, taking the smaller axis. For example, a
     * 512x512 bitmap over bounds of 0.25x0.5 gives min(2048, 1024) = 1024. A missing or recycled
     * bitmap, or empty bounds, gives 0.
     */
    private static float resolution(PagePart part) {
        Bitmap bitmap = part.renderedBitmap;
        RectF bounds = part.pageRelativeBounds;
        if (bitmap == null || bitmap.isRecycled() || bounds.width() <= 0f || bounds.height() <= 0f) return 0f;
        return Math.min(bitmap.getWidth() / bounds.width(), bitmap.getHeight() / bounds.height());
    }

    /**
     * Walks back through coarser or equal tiles, stopping at the first different page thanks to
     * the sort. A tile counts as cover only if it is at least half the target's resolution (for
     * target 1024, a tile at 400 is skipped), fully opaque, and its bounds contain the target's.
     */
    private boolean hasDetailUnderlay(List<PagePart> sortedDetails, int index) {
        PagePart target = sortedDetails.get(index);
        RectF bounds = target.pageRelativeBounds;
        float resolution = resolution(target);
        for (int n = index - 1; n >= 0; n--) {
            PagePart part = sortedDetails.get(n);
            if (part.page != target.page) break;
            if (resolution(part) < resolution * 0.5f) continue;
            TileFade fade = tiles.get(part);
            if (fade == null || fade.alpha < 255) continue;
            RectF lowerBounds = part.pageRelativeBounds;
            if (lowerBounds.left <= bounds.left && lowerBounds.top <= bounds.top
                && lowerBounds.right >= bounds.right && lowerBounds.bottom >= bounds.bottom) return true;
        }
        return false;
    }

    /**
     * Sets destination to the tile's rectangle relative to its page, truncated to whole pixels,
     * and tilePageX/Y to the page origin. The origin is the page offset along the scroll axis and,
     * across it, the page centred within the padded widest or tallest page. Returns false for a
     * missing bitmap or a tile fully outside the view.
     */
    private boolean positionTile(PagePart part) {
        Bitmap bitmap = part.renderedBitmap;
        if (bitmap == null || bitmap.isRecycled()) return false;
        SizeF documentSize = pdfFile.getPageSize(part.page);
        Rect padding = getContentPaddingInPx();
        float pageX;
        float pageY;
        if (isSwipeVertical()) {
            pageY = pdfFile.getPageOffset(part.page, getZoom());
            float contentWidth = pdfFile.getMaxPageWidth() - padding.left - padding.right;
            pageX = toCurrentScale(padding.left + (contentWidth - documentSize.getWidth()) / 2f);
        } else {
            pageX = pdfFile.getPageOffset(part.page, getZoom());
            float contentHeight = pdfFile.getMaxPageHeight() - padding.top - padding.bottom;
            pageY = toCurrentScale(padding.top + (contentHeight - documentSize.getHeight()) / 2f);
        }
        RectF bounds = part.pageRelativeBounds;
        float left = toCurrentScale(bounds.left * documentSize.getWidth());
        float top = toCurrentScale(bounds.top * documentSize.getHeight());
        destination.set((int) left,
            (int) top,
            (int) (left + toCurrentScale(bounds.width() * documentSize.getWidth())),
            (int) (top + toCurrentScale(bounds.height() * documentSize.getHeight())));

        float screenX = getCurrentXOffset() + pageX;
        float screenY = getCurrentYOffset() + pageY;
        // For example, with a view width of 1080 and screenX + left = 1100, the tile is off
        // screen.
        if (screenX + destination.left >= getWidth() || screenX + destination.right <= 0
            || screenY + destination.top >= getHeight() || screenY + destination.bottom <= 0) return false;
        tilePageX = pageX;
        tilePageY = pageY;
        return true;
    }

    private boolean drawTile(Canvas canvas, PagePart part, int alpha) {
        if (!positionTile(part)) return false;
        Bitmap bitmap = part.renderedBitmap;
        source.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        tilePaint.setAlpha(alpha);
        // Shifts to the page origin for this one draw and shifts back, so the next tile starts
        // from the same offset canvas.
        canvas.translate(tilePageX, tilePageY);
        canvas.drawBitmap(bitmap, source, destination, tilePaint);
        canvas.translate(-tilePageX, -tilePageY);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping gestureGeneration makes any pending final-render callback return, and both tile
        // maps are emptied.
        orderedDrawing = false;
        pinching = false;
        refining = false;
        awaitingFinalRaster = false;
        gestureGeneration++;
        removeCallbacks(rasterLatestPose);
        rasterScheduled = false;
        tiles.clear();
        protectedTiles.clear();
        super.onDetachedFromWindow();
    }
}
