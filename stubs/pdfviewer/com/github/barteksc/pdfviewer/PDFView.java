// Stand-in for the PDF viewer's PDFView (android-pdf-viewer fork, not served anywhere). It renders
// nothing of its own: it holds the document's page sizes, the tile cache, the rendering handler, zoom
// and offsets, padding and callbacks, and turns a two-finger pinch into zoom, so that a subclass's own
// drawing runs on the tiles it is given. Members the fork keeps Kotlin-internal carry their compiled
// names (…$android_pdf_viewer_release).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class PDFView extends View {
    protected PdfFile pdfFile;
    private final CacheManager cacheManager = new CacheManager();
    private final Callbacks callbacks = new Callbacks();
    private HandlerThread renderingThread;
    private RenderingHandler renderingHandler;
    private boolean recycled = true;
    private boolean swipeVertical = true;
    private boolean renderDuringScale;
    private float zoom = 1f;
    private float currentXOffset;
    private float currentYOffset;
    // Distance between the first two pointers of a pinch; 0 until measured.
    private float pinchSpan;
    private boolean pinching;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Opens a document with these page sizes (at zoom 1) laid out along one scroll axis. Nothing is
     * decoded, so its tiles come in through the cache manager.
     */
    public void load(boolean swipeVertical, SizeF... pageSizes) {
        recycle();
        this.swipeVertical = swipeVertical;
        pdfFile = new PdfFile(swipeVertical, Arrays.asList(pageSizes), getContentPaddingInPx());
        renderingThread = new HandlerThread("PDF renderer");
        renderingThread.start();
        renderingHandler = new RenderingHandler(renderingThread.getLooper(), this);
        renderingHandler.start();
        recycled = false;
    }

    /** Drops the document, its tiles and its rendering thread. */
    public void recycle() {
        if (renderingHandler != null) {
            renderingHandler.stop();
            renderingHandler.removeMessages(RenderingHandler.MSG_RENDER_TASK);
            renderingHandler = null;
        }
        if (renderingThread != null) {
            renderingThread.quitSafely();
            renderingThread = null;
        }
        cacheManager.recycle();
        pdfFile = null;
        zoom = 1f;
        currentXOffset = 0f;
        currentYOffset = 0f;
        pinching = false;
        recycled = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    public boolean isRecycled() {
        return recycled;
    }

    public CacheManager getCacheManager$android_pdf_viewer_release() {
        return cacheManager;
    }

    public RenderingHandler getRenderingHandler$android_pdf_viewer_release() {
        return renderingHandler;
    }

    public void setRenderingHandler$android_pdf_viewer_release(RenderingHandler renderingHandler) {
        this.renderingHandler = renderingHandler;
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public float toCurrentScale(float size) {
        return size * zoom;
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    /** The view's own padding, which the document is laid out inside. */
    public Rect getContentPaddingInPx() {
        return new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public boolean doRenderDuringScale() {
        return renderDuringScale;
    }

    /** Whether each zoom step of a pinch asks for a raster, rather than only its end. */
    public void enableRenderDuringScale(boolean enabled) {
        renderDuringScale = enabled;
    }

    /** Asks the rendering handler for every page that the current zoom and offsets put on screen. */
    public void loadPageByOffset() {
        if (recycled || renderingHandler == null) return;
        float scroll = swipeVertical ? currentYOffset : currentXOffset;
        float length = swipeVertical ? getHeight() : getWidth();
        for (int page = 0; page < pdfFile.getPagesCount(); page++) {
            SizeF size = pdfFile.getPageSize(page);
            float start = scroll + pdfFile.getPageOffset(page, zoom);
            float end = start + toCurrentScale(swipeVertical ? size.getHeight() : size.getWidth());
            if (start < length && end > 0) renderingHandler.addRenderingTask(page, new RectF(0, 0, 1, 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                pinching = true;
                pinchSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pinching || event.getPointerCount() < 2) break;
                float span = span(event);
                if (pinchSpan > 0 && span > 0) {
                    // Zooms about the pointers' midpoint, which stays where it is on screen.
                    float factor = span / pinchSpan;
                    float focusX = (event.getX(0) + event.getX(1)) / 2f;
                    float focusY = (event.getY(0) + event.getY(1)) / 2f;
                    currentXOffset = focusX - (focusX - currentXOffset) * factor;
                    currentYOffset = focusY - (focusY - currentYOffset) * factor;
                    zoom *= factor;
                    if (renderDuringScale) loadPageByOffset();
                    invalidate();
                }
                pinchSpan = span;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() > 2) {
                    // The pair changes: the next move measures it afresh.
                    pinchSpan = 0f;
                    break;
                }
                // fall through: the pinch ends
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    pinching = false;
                    pinchSpan = 0f;
                    loadPageByOffset();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
