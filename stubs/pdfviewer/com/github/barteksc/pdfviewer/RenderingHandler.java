// Stand-in for the PDF viewer's RenderingHandler (android-pdf-viewer fork, not served anywhere): the
// handler on the renderer's thread that takes render tasks (message 1). There is no PDF renderer here,
// so a task only waits in the queue and, once handled, yields no tile.
package com.github.barteksc.pdfviewer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RenderingHandler extends Handler {
    static final int MSG_RENDER_TASK = 1;

    private boolean running;

    public RenderingHandler(Looper looper, PDFView pdfView) {
        super(looper);
    }

    /** Queues a render of one part of a page; a stopped handler takes none. */
    void addRenderingTask(int page, RectF pageRelativeBounds) {
        if (running) sendMessage(obtainMessage(MSG_RENDER_TASK, page, 0, pageRelativeBounds));
    }

    @Override
    public void handleMessage(Message message) {
        // No renderer: the task is dropped.
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
