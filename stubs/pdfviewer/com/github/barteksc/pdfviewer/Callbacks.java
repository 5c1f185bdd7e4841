// Stand-in for the PDF viewer's Callbacks (android-pdf-viewer fork, not served anywhere): the listeners
// set on a PDFView. Only the draw-layer listeners are held; the stand-in draws no layers, so it never
// calls them and their callers only learn whether one is set.
package com.github.barteksc.pdfviewer;

public class Callbacks {
    private Object onDraw;
    private Object onDrawAll;

    public Object getOnDraw() {
        return onDraw;
    }

    public void setOnDraw(Object onDraw) {
        this.onDraw = onDraw;
    }

    public Object getOnDrawAll() {
        return onDrawAll;
    }

    public void setOnDrawAll(Object onDrawAll) {
        this.onDrawAll = onDrawAll;
    }
}
