package com.lordenia.bd

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.github.barteksc.pdfviewer.model.PagePart
import com.selmevel.expopdf.MiniAppSmoothPdfView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The PDF view example: MiniAppSmoothPdfView in an Activity under Robolectric with a two-page
 * document. There is no PDF renderer here, so the tiles are given as plain colours; the view draws
 * them to PNGs, plainly and in night mode, and a few pixels are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfExample {
  @Test
  fun run() {
    val out = File(System.getProperty("example.out", ".")).apply { mkdirs() }
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = MiniAppSmoothPdfView(activity)
    open(activity, view)
    val cache = view.`getCacheManager$android_pdf_viewer_release`()
    // Page 0: a coarse whole-page thumbnail under a sharper tile on its top-left quarter; page 1: one tile.
    cache.cacheThumbnail(tile(0, Color.rgb(200, 200, 255), RectF(0f, 0f, 1f, 1f), 50))
    cache.cachePart(tile(0, Color.rgb(30, 60, 200), RectF(0f, 0f, 0.5f, 0.5f), 100))
    cache.cachePart(tile(1, Color.rgb(200, 50, 0), RectF(0f, 0f, 1f, 1f), 200))
    // The view draws on its own once a pinch has begun: a two-finger tap starts and ends one.
    pinchDown(view)
    pinchUp(view)
    settle(view)
    for (night in listOf(false, true)) {
      view.setPreviewNightMode(night)
      val name = if (night) "night" else "plain"
      val frame = draw(view)
      File(out, "pdf-$name.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val pixels = listOf(50 to 50, 150 to 150, 100 to 300).joinToString { (x, y) -> "($x,$y)=#%08X".format(frame.getPixel(x, y)) }
      println("$name ${frame.width}x${frame.height} $pixels -> ${File(out, "pdf-$name.png")}")
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("example.out", File(args.getOrElse(0) { "." }).absolutePath)
      val result = JUnitCore.runClasses(PdfExample::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** Shows [view] at 200 x 400 in [activity] with two 200 x 200 pages laid out vertically. */
    fun open(activity: Activity, view: MiniAppSmoothPdfView) {
      activity.setContentView(view, ViewGroup.LayoutParams(200, 400))
      shadowOf(Looper.getMainLooper()).idle()
      view.load(true, SizeF(200f, 200f), SizeF(200f, 200f))
    }

    /** A tile of one colour whose bitmap has [pixels] per page width. */
    fun tile(page: Int, color: Int, bounds: RectF, pixels: Int, order: Int = 0): PagePart {
      val bitmap = Bitmap.createBitmap((pixels * bounds.width()).toInt(), (pixels * bounds.height()).toInt(), Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(color)
      return PagePart(page, bitmap, bounds, order)
    }

    /** Dispatches a touch with one pointer per (x, y) pair; a pointer down or up concerns the last one. */
    fun touch(view: View, action: Int, vararg xy: Float): Boolean {
      val count = xy.size / 2
      val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
      val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
      val indexed = if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
        action or ((count - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
      } else {
        action
      }
      val now = SystemClock.uptimeMillis()
      val event = MotionEvent.obtain(now, now, indexed, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
      return view.dispatchTouchEvent(event).also { event.recycle() }
    }

    fun pinchDown(view: View) {
      touch(view, MotionEvent.ACTION_DOWN, 50f, 100f)
      touch(view, MotionEvent.ACTION_POINTER_DOWN, 50f, 100f, 150f, 100f)
    }

    fun pinchUp(view: View) {
      touch(view, MotionEvent.ACTION_POINTER_UP, 50f, 100f, 150f, 100f)
      touch(view, MotionEvent.ACTION_UP, 50f, 100f)
    }

    /** Lets the renderer's thread, then the main thread, run what they hold (the pinch's final raster). */
    fun settle(view: MiniAppSmoothPdfView) {
      view.`getRenderingHandler$android_pdf_viewer_release`()?.let { shadowOf(it.looper).idle() }
      shadowOf(Looper.getMainLooper()).idle()
    }

    fun draw(view: View): Bitmap =
      Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }
}
