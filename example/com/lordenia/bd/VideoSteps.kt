package com.lordenia.bd

import android.app.Instrumentation
import android.content.res.Configuration
import android.graphics.Bitmap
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
  // The floating window: the parent of the module's PlayerView, laid over the content.
  val window = views(activity.window.decorView).firstOrNull { it is PlayerView }?.parent as View?
  val controls = (window as? ViewGroup)?.getChildAt(1)
  // Touches go to the top layer that takes them: the controls while shown, else the video.
  val top = controls?.takeIf { it.visibility == View.VISIBLE } ?: (window as? ViewGroup)?.getChildAt(0)
  when (args[0]) {
    "press" -> views(requireNotNull(window)).first { it.contentDescription == args[1] }.performClick()
    "tap" -> touch(requireNotNull(top), 0f, 0f)
    "drag" -> touch(requireNotNull(top), (args[1] as Number).toFloat(), (args[2] as Number).toFloat())
    "leave" -> Instrumentation().callActivityOnUserLeaving(activity)
    // The system sets the mode the activity reports, then tells its listeners.
    "pip" -> (args[1] as Boolean).let {
      ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", it)
      activity.onPictureInPictureModeChanged(it, Configuration(activity.resources.configuration))
    }
    // Robolectric's retriever decodes nothing: this step gives it a frame of <data>/miniapp-video-cache/clip.mp4,
    // asks the module for it and waits until the worker frees the one capture slot.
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
