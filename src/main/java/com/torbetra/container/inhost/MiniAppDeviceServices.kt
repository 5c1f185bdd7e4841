/*
 * Supplies device facts, random UUIDs and clock readings as plain maps.
 */
package com.torbetra.container.inhost

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

internal object MiniAppDeviceServices {
  fun info(): Map<String, Any> {
    // A heuristic based on fingerprint prefixes and model substrings; a device matching none of
    // them is reported as not an emulator.
    val emulator =
      Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.startsWith("unknown") ||
        Build.MODEL.contains("Emulator") ||
        Build.MODEL.contains("sdk_gphone")
    return mapOf(
      "platform" to "android",
      "systemName" to "Android",
      "systemVersion" to Build.VERSION.RELEASE,
      "model" to Build.MODEL,
      "isEmulator" to emulator,
    )
  }

  fun createUUID(): String = UUID.randomUUID().toString()

  /**
   * Wall time can jump when the clock is changed, while elapsedRealtime counts from boot including
   * deep sleep; bootId is the boot count as text, so it differs across reboots.
   */
  fun clock(context: Context): Map<String, Any> =
    mapOf(
      "wallTimeMs" to System.currentTimeMillis().toDouble(),
      "monotonicTimeMs" to SystemClock.elapsedRealtime().toDouble(),
      "bootId" to Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT).toString(),
    )
}
