package com.lordenia.bd

import android.app.Instrumentation
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Host steps for the floating video window, as a user or the system would act on it:
 * `@video ["press", "关闭"]` clicks the button with that description, `@video ["tap"]` and
 * `@video ["drag", dx, dy]` touch the window, `@video ["leave"]` is the user leaving the app,
 * `@video ["pip", true|false]` is the system's picture-in-picture mode change, `@video ["capture", seconds]`
 * captures a frame of a cached clip, and `@video ["window"]` reports where the window is and what it shows.
 */
fun ExampleHost.videoStep(args: List<*>): Any? {
  val window = floatingWindow(activity.window.decorView)
  val controls = (window as? ViewGroup)?.getChildAt(1)
  when (args[0]) {
    "press" -> views(requireNotNull(window)).first { it.contentDescription == args[1] }.performClick()
    "tap" -> touch(requireNotNull(window), 0f, 0f, false)
    "drag" -> touch(requireNotNull(window), (args[1] as Number).toFloat(), (args[2] as Number).toFloat(), true)
    "leave" -> Instrumentation().callActivityOnUserLeaving(activity)
    // The system sets the mode the activity reports, then tells its listeners.
    "pip" -> (args[1] as Boolean).let {
      ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", it)
      activity.onPictureInPictureModeChanged(it, Configuration(activity.resources.configuration))
    }
    // The data folder's name is random under Robolectric, so a file of calls cannot name the clip: this step
    // gives the retriever a frame of <data>/miniapp-video-cache/clip.mp4 and asks the module for it.
    "capture" -> {
      val clip = File(reactContext.cacheDir.parentFile, "miniapp-video-cache/clip.mp4").canonicalPath
      ShadowMediaMetadataRetriever.addFrame(clip, ((args[1] as Number).toDouble() * 1e6).toLong(), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
      return call("BidaiFloatingVideo", "captureFrame", "file://$clip", args[1]).also { awaitCaptures() }.let { it.value ?: "${it.code}: ${it.message}" }
    }
    "window" -> return window?.let {
      mapOf(
        "x" to it.x, "y" to it.y, "width" to it.width, "height" to it.height,
        "controls" to (controls?.visibility == View.VISIBLE),
        "buttons" to views(requireNotNull(controls)).mapNotNull { view -> view.contentDescription?.toString() },
      )
    }
    else -> throw IllegalArgumentException("Unknown video step ${args[0]}")
  }
  idle()
  return null
}

/** Waits for capture workers to finish: they free the one capture slot only after settling the call. */
fun awaitCaptures() = Thread.getAllStackTraces().keys.filter { it.name == "BidaiVideoFrame" }.forEach { it.join() }

/** The floating window: the parent of the module's PlayerView, laid over the content. */
private fun floatingWindow(root: View): View? =
  if (root is PlayerView) root.parent as View else (root as? ViewGroup)?.let { group ->
    (0 until group.childCount).firstNotNullOfOrNull { floatingWindow(group.getChildAt(it)) }
  }

// Sends DOWN (and MOVEs when dragging) then UP in screen coordinates to the top layer that takes touches:
// the controls while shown, else the video.
private fun touch(window: View, dx: Float, dy: Float, drag: Boolean) {
  val group = window as ViewGroup
  val target = group.getChildAt(1).takeIf { it.visibility == View.VISIBLE } ?: group.getChildAt(0)
  val time = SystemClock.uptimeMillis()
  fun send(action: Int, x: Float, y: Float) =
    MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0).also { target.dispatchTouchEvent(it) }.recycle()
  send(MotionEvent.ACTION_DOWN, 100f, 100f)
  if (drag) (1..4).forEach { send(MotionEvent.ACTION_MOVE, 100f + dx * it / 4, 100f + dy * it / 4) }
  send(MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
}
