package com.selmevel.expopdf

import android.app.Activity
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import com.github.barteksc.pdfviewer.model.PagePart
import com.lordenia.bd.PdfExample.Companion.draw
import com.lordenia.bd.PdfExample.Companion.open
import com.lordenia.bd.PdfExample.Companion.pinchDown
import com.lordenia.bd.PdfExample.Companion.pinchUp
import com.lordenia.bd.PdfExample.Companion.settle
import com.lordenia.bd.PdfExample.Companion.tile
import com.lordenia.bd.PdfExample.Companion.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

  private fun cache(vararg parts: PagePart) =
    parts.forEach { view.`getCacheManager$android_pdf_viewer_release`().cachePart(it) }

  private fun advance(ms: Long) = main.idleFor(Duration.ofMillis(ms))

  @Test
  fun nightModeInvertsTheTilesColoursAndKeepsTheirAlpha() {
    cache(tile(0, Color.rgb(200, 50, 0), whole, 50))
    pinchDown(view)
    pinchUp(view)
    settle(view)
    assertEquals(Color.rgb(200, 50, 0), draw(view).getPixel(100, 100))
    view.setPreviewNightMode(true)
    assertEquals(Color.rgb(55, 205, 255), draw(view).getPixel(100, 100))
  }

  @Test
  fun aSharperTileFadesInOverAnOpaqueUnderlayWhileOneWithNoneIsSolidAtOnce() {
    cache(tile(0, Color.BLUE, whole, 50))
    pinchDown(view)
    // Rendered during the pinch: twice the underlay's resolution on page 0, alone on page 1.
    cache(tile(0, Color.RED, quarter, 100), tile(1, Color.GREEN, quarter, 100))
    var frame = draw(view)
    assertEquals(Color.BLUE, frame.getPixel(50, 50))
    assertEquals(Color.GREEN, frame.getPixel(50, 250))
    advance(40)
    assertEquals(127.0, Color.red(draw(view).getPixel(50, 50)).toDouble(), 2.0)
    advance(40)
    frame = draw(view)
    assertEquals(Color.RED, frame.getPixel(50, 50))
    assertEquals(Color.GREEN, frame.getPixel(50, 250))
  }

  @Test
  fun aPinchProtectsTheVisibleTilesCacheOrderUntilRefiningEnds() {
    val shown = tile(0, Color.BLUE, whole, 50, order = 3)
    cache(shown)
    pinchDown(view)
    // 1073741823 plus the tile's resolution (50 px per page width) ranks it above any render.
    assertEquals(1073741873, shown.cacheOrder)
    pinchUp(view)
    draw(view)
    assertEquals("kept until the final raster is back", 1073741873, shown.cacheOrder)
    settle(view)
    draw(view)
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
    advance(100)
    open(activity, view)
    val shown = tile(0, Color.BLUE, whole, 50, order = 3)
    cache(shown)
    // The library (which draws nothing here) draws again, and the next two fingers start a new pinch.
    assertEquals(Color.TRANSPARENT, draw(view).getPixel(100, 100))
    pinchDown(view)
    assertEquals(1073741873, shown.cacheOrder)
  }
}
