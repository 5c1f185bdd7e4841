package com.lordenia.bd

import android.provider.Settings

/** Host step for TorbeTraInHost: `@inhost ["boot", n]` sets the device's boot count that deviceClock reads. */
object InHostSteps {
  fun step(host: ExampleHost, args: List<*>): Any? =
    when (args.firstOrNull()) {
      "boot" -> Settings.Global.putInt(host.reactContext.contentResolver, Settings.Global.BOOT_COUNT, (args[1] as Number).toInt())
      else -> throw IllegalArgumentException("Unknown @inhost step ${args.firstOrNull()}")
    }
}
