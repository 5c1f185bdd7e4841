/*
 * Plays haptic feedback for a mini-app on the main thread, but only while its lease grants
 * haptics@1 and is visible. A null style means a selection tick played through the activity's
 * decor view. The tick is silently skipped when the request waited over 60 ms, arrived within 30
 * ms of the last tick, or the activity is finishing or destroyed. Named styles become one-shot
 * vibrations of fixed length. The promise resolves once the posted work runs, and is rejected for
 * an unknown style, a closed or hidden lease, or a missing vibrator.
 */
package com.torbetra.container.inhost

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import expo.modules.kotlin.Promise

internal class InHostHapticServices {
  /**
   * lastSelectionAt is read and written only inside blocks posted to this handler.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Starts at -30 so the first tick passes the 30 ms gap even at uptime 0: 0 - (-30) = 30.
   */
  private var lastSelectionAt = -30L

  fun perform(
    context: Context,
    activity: Activity?,
    appId: String,
    token: String,
    style: String?,
    promise: Promise,
  ) {
    val requestedAt = SystemClock.uptimeMillis()
    // -1 marks an unsupported style, which is rejected before anything is posted; null maps to 0
    // and takes the tick path.
    val milliseconds =
      when (style) {
        null -> 0L
        "light" -> 18L
        "medium" -> 35L
        "heavy" -> 55L
        else -> -1L
      }
    if (milliseconds < 0) {
      promise.reject("INVALID_ARGUMENT", "Unsupported haptic style", null)
      return
    }
    main.post {
      if (
        !InHostServiceScopes.authorize(appId, token, "haptics@1") ||
          !InHostServiceScopes.isVisible(appId, token)
      ) {
        promise.reject("SESSION_CLOSED", "Haptic route lease is closed or hidden", null)
        return@post
      }
      if (style == null) {
        val performedAt = SystemClock.uptimeMillis()
        // Example: requested at 1000 ms and run at 1070 ms gives a 70 ms wait, above 60, so no
        // tick is played but the promise still resolves.
        if (
          performedAt - requestedAt <= 60L &&
            performedAt - lastSelectionAt >= 30L &&
            activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.window.decorView.performHapticFeedback(
              HapticFeedbackConstants.CLOCK_TICK
            )
        ) {
          // Updated only when a tick was actually performed, so skipped ticks don't push back the
          // next one.
          lastSelectionAt = performedAt
        }
      } else {
        val vibrator = context.getSystemService(Vibrator::class.java)
        if (vibrator == null || !vibrator.hasVibrator()) {
          promise.reject("CAPABILITY_UNAVAILABLE", "Haptics are unavailable on this device", null)
          return@post
        }
        // API 26 and later use a one-shot effect at default amplitude; older devices use the
        // deprecated duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
          @Suppress("DEPRECATION")
          vibrator.vibrate(milliseconds)
        }
      }
      promise.resolve(null)
    }
  }
}
