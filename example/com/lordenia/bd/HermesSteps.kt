package com.lordenia.bd

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * The example host's face on the Hermes stand-in (stubs/hermes, built into libtorbetra_in_host): it creates a
 * runtime for `host.runtimeAddress` and reads back what the runtime was handed, and writes bytecode files under
 * the app's data directory for TorbeTraInHost.prepare.
 */
object HermesSteps {
  init { System.loadLibrary("torbetra_in_host") }

  external fun createRuntime(): Long
  external fun evaluatedUrls(runtime: Long): Array<String>
  external fun evaluatedBytes(runtime: Long, index: Int): ByteArray

  /** A Hermes bytecode header (little-endian magic, then [version]) followed by [body]. */
  fun bytecode(version: Int, body: ByteArray = ByteArray(0)): ByteArray =
    ByteBuffer.allocate(12 + body.size).order(ByteOrder.LITTLE_ENDIAN)
      .putLong(0x1F1903C103BC1FC6).putInt(version).put(body).array()

  /** Writes [bytes] to [name] under the app's data directory; returns prepare's uri, byteLength and sha256 for it. */
  fun write(host: ExampleHost, name: String, bytes: ByteArray): List<Any> {
    val file = File(host.reactContext.applicationInfo.dataDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return listOf(file.toURI().toString(), bytes.size.toLong(), sha256(bytes))
  }

  fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * `@hermes ["runtime"]` attaches a new runtime to the host; `@hermes ["run", sourceURL, version]` writes a
   * bytecode file, prepares and evaluates it; `@hermes ["evaluated"]` lists what the runtime received.
   */
  fun step(host: ExampleHost, args: List<*>): Any? =
    when (args.firstOrNull()) {
      "runtime" -> createRuntime().also { host.runtimeAddress = it } != 0L
      "run" -> {
        val version = (args[2] as Number).toInt()
        val prepared = host.call("TorbeTraInHost", "prepare", *(write(host, "example.hbc", bytecode(version)) + version).toTypedArray())
        val outcome = if (prepared.rejected) prepared else host.call("TorbeTraInHost", "evaluate", prepared.value, args[1])
        mapOf("handle" to prepared.value, "code" to outcome.code, "message" to outcome.message)
      }
      "evaluated" -> evaluatedUrls(host.runtimeAddress).mapIndexed { index, url ->
        mapOf("sourceURL" to url, "sha256" to sha256(evaluatedBytes(host.runtimeAddress, index)))
      }
      else -> throw IllegalArgumentException("Unknown hermes step ${args.firstOrNull()}")
    }
}
