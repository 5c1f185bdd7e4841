package com.lordenia.bd

/**
 * The example host's face on the Hermes stand-in (stubs/hermes, built into libtorbetra_in_host): it creates a
 * runtime for `host.runtimeAddress` and reads back what the runtime was handed.
 */
object HermesSteps {
  init { System.loadLibrary("torbetra_in_host") }

  external fun createRuntime(): Long
  external fun evaluatedUrls(runtime: Long): Array<String>
  external fun evaluatedBytes(runtime: Long, index: Int): ByteArray

  /** `@hermes ["runtime"]` attaches a new runtime to the host; `@hermes ["evaluated"]` lists what the runtime received. */
  fun step(host: ExampleHost, args: List<*>): Any? =
    when (args.firstOrNull()) {
      "runtime" -> createRuntime().also { host.runtimeAddress = it } != 0L
      "evaluated" -> evaluatedUrls(host.runtimeAddress).mapIndexed { index, url ->
        mapOf("sourceURL" to url, "sha256" to hex("SHA-256", evaluatedBytes(host.runtimeAddress, index)))
      }
      else -> throw IllegalArgumentException("Unknown hermes step ${args.firstOrNull()}")
    }
}
