package com.lordenia.bd

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * `@artifacts ["stage", appId, version]`: makes a one-file artifact ZIP, prepares a staging, writes the
 * ZIP to its archive path and verifies it with its own size and SHA-256 (a file of calls can know
 * neither the staging path nor the hash).
 */
object ArtifactSteps {
  fun step(host: ExampleHost, args: List<*>): Any? {
    require(args.firstOrNull() == "stage") { "Unknown @artifacts step ${args.firstOrNull()}" }
    val (appId, version) = args[1] as String to args[2] as String
    val main = "globalThis.version = '$version';".toByteArray()
    val bytes = ByteArrayOutputStream().also { out ->
      ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("artifact.json"))
        zip.write(JSONObject(mapOf("version" to version, "files" to mapOf("main.js" to main.size))).toString().toByteArray())
        zip.putNextEntry(ZipEntry("main.js"))
        zip.write(main)
      }
    }.toByteArray()
    val staging = host.call("TorbeTraInHost", "prepareArtifactStaging", appId).value as Map<*, *>
    File(URI(staging["archive"] as String)).writeBytes(bytes)
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    return host.call("TorbeTraInHost", "verifyArchiveAndStageArtifact", appId, version, bytes.size, sha256).let { it.value ?: "${it.code}: ${it.message}" }
  }
}
