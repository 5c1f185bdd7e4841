package com.lordenia.bd

import android.provider.Settings
import java.io.File

/**
 * Host steps for TorbeTraInHost: `@inhost ["boot", n]` sets the device's boot count that deviceClock
 * reads; `@inhost ["local", appId, token, name, text]` writes a file into app storage and prepares
 * it with filesPrepareLocalFile (a file of calls cannot know the app's storage path).
 */
object InHostSteps {
  fun step(host: ExampleHost, args: List<*>): Any? =
    when (args.firstOrNull()) {
      "boot" -> Settings.Global.putInt(host.reactContext.contentResolver, Settings.Global.BOOT_COUNT, (args[1] as Number).toInt())
      "local" -> {
        val file = File(host.reactContext.filesDir, args[3] as String).apply { writeText(args[4] as String) }
        val entry = mapOf("uri" to file.toURI().toString(), "fileName" to file.name)
        host.call("TorbeTraInHost", "filesPrepareLocalFile", args[1], args[2], entry).let { it.value ?: "${it.code}: ${it.message}" }
      }
      else -> throw IllegalArgumentException("Unknown @inhost step ${args.firstOrNull()}")
    }
}
