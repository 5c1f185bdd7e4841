package com.selmevel.expopdf

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import com.github.barteksc.pdfviewer.model.PagePart
import com.lordenia.bd.PdfExample.Companion.open
import com.lordenia.bd.PdfExample.Companion.pinchDown
import com.lordenia.bd.PdfExample.Companion.pinchUp
import com.lordenia.bd.PdfExample.Companion.settle
import com.lordenia.bd.PdfExample.Companion.tile
import com.lordenia.bd.PdfExample.Companion.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// The default graphics mode has no real pixels: the view's tile draws are recorded instead.
@RunWith(RobolectricTestRunner::class)
class MiniAppSmoothPdfViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val view = MiniAppSmoothPdfView(activity).also { open(activity, it) }
  private val main = shadowOf(Looper.getMainLooper())
  private val whole = RectF(0f, 0f, 1f, 1f)
  private val quarter = RectF(0f, 0f, 0.5f, 0.5f)

  init {
    // Frames wait for the test's clock instead of moving it on.
    ShadowChoreographer.setPaused(true)
  }

  private class Draw(val bitmap: Bitmap, val alpha: Int, val matrix: FloatArray?)

  private class Recorder : Canvas() {
    val draws = mutableListOf<Draw>()
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
      val filter = paint?.colorFilter as ColorMatrixColorFilter?
      draws += Draw(bitmap, paint?.alpha ?: 255, filter?.let { f -> ColorMatrix().also { f.getColorMatrix(it) }.array })
    }
  }

  private fun frame() = Recorder().also { view.draw(it) }.draws

  private fun alphas() = frame().map { it.bitmap to it.alpha }

  private fun cache(vararg parts: PagePart) =
    parts.forEach { view.`getCacheManager$android_pdf_viewer_release`().cachePart(it) }

  private fun advance(ms: Long) = main.idleFor(Duration.ofMillis(ms))

  @Test
  fun nightModeInvertsTheTilesColoursAndKeepsTheirAlpha() {
    val shown = tile(0, Color.RED, whole, 50)
    cache(shown)
    pinchDown(view)
    pinchUp(view)
    settle(view)
    assertNull(frame().single().matrix)
    view.setPreviewNightMode(true)
    val draw = frame().single()
    assertEquals(shown.renderedBitmap, draw.bitmap)
    assertEquals(255, draw.alpha)
    val m = draw.matrix!!
    val c = listOf(200f, 50f, 0f, 128f)
    val out = (0..3).map { r -> (0..3).sumOf { (m[5 * r + it] * c[it]).toDouble() } + m[5 * r + 4] }
    assertEquals(listOf(55.0, 205.0, 255.0, 128.0), out)
  }

  @Test
  fun aSharperTileFadesInOverAnOpaqueUnderlayWhileOneWithNoneIsSolidAtOnce() {
    val under = tile(0, Color.BLUE, whole, 50)
    cache(under)
    pinchDown(view)
    // Rendered during the pinch: twice the underlay's resolution on page 0, alone on page 1.
    val sharp = tile(0, Color.RED, quarter, 100)
    val alone = tile(1, Color.GREEN, quarter, 100)
    cache(sharp, alone)
    val (u, s, a) = listOf(under, sharp, alone).map { it.renderedBitmap }
    // Sharper tiles are drawn after (over) the coarser ones of their page.
    assertEquals(listOf(u to 255, s to 0, a to 255), alphas())
    advance(40)
    assertEquals(listOf(u to 255, s to 127, a to 255), alphas())
    advance(40)
    assertEquals(listOf(u to 255, s to 255, a to 255), alphas())
  }

  @Test
  fun aPinchProtectsTheVisibleTilesCacheOrderUntilRefiningEnds() {
    val shown = tile(0, Color.BLUE, whole, 50, order = 3)
    cache(shown)
    pinchDown(view)
    // 1073741823 plus the tile's resolution (50 px per page width) ranks it above any render.
    assertEquals(1073741873, shown.cacheOrder)
    pinchUp(view)
    frame()
    assertEquals("kept until the final raster is back", 1073741873, shown.cacheOrder)
    settle(view)
    frame()
    assertEquals(3, shown.cacheOrder)
  }

  @Test
  fun rastersDuringAPinchComeAtMostOncePer48Ms() {
    view.enableRenderDuringScale(true)
    shadowOf(view.`getRenderingHandler$android_pdf_viewer_release`().looper).pause()
    pinchDown(view)
    val renderer = view.`getRenderingHandler$android_pdf_viewer_release`()
    var span = 100f
    fun rasterAfter(ms: Long): Boolean {
      touch(view, MotionEvent.ACTION_MOVE, 50f, 100f, 50f + (++span), 100f)
      advance(ms)
      return renderer.hasMessages(1).also { renderer.removeMessages(1) }
    }
    assertTrue("the first pose is rastered at once", rasterAfter(0))
    assertFalse(rasterAfter(10))
    assertFalse(rasterAfter(10))
    assertFalse(rasterAfter(27))
    assertTrue("48 ms after the last raster", rasterAfter(1))
  }

  @Test
  fun detachingClearsThePinchAndHandsDrawingBack() {
    cache(tile(0, Color.BLUE, whole, 50))
    pinchDown(view)
    (view.parent as ViewGroup).removeView(view)
    open(activity, view)
    // Runs the re-attach's layout pass: until then its barrier holds back the view's posts.
    advance(100)
    val shown = tile(0, Color.BLUE, whole, 50, order = 3)
    cache(shown)
    // The library (which draws nothing here) draws again, and the next two fingers start a new pinch.
    assertEquals(emptyList<Draw>(), frame())
    pinchDown(view)
    assertEquals(1073741873, shown.cacheOrder)
    // No order saved before the detach comes back when this pinch's refining ends.
    pinchUp(view)
    settle(view)
    frame()
    assertEquals(3, shown.cacheOrder)
  }
}
