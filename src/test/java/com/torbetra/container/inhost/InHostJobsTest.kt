/*
 * Exercises the device, haptic and file jobs of TorbeTraInHost through ExampleHost against a local
 * HTTPS server. The request builder and fixture here are shared with the rules tests of this
 * package. Every job needs a service scope that was opened for an app with a token, a visibility
 * and a list of grants. Tests then call jobs with that app and token and read either the settled
 * value or the rejection code. Downloads report onDownloadProgress events and are stored per app,
 * where they can be listed, opened or prepared for the viewer by id.
 */
package com.torbetra.container.inhost

import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.view.HapticFeedbackConstants
import com.lordenia.bd.ExampleHost
import com.lordenia.bd.hex
import java.io.File
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** filesDownload's argument: [bytes] of LocalHttpsServer.body, checked by size and MD5 unless told otherwise. */
fun request(app: String, op: String, url: String, name: String = "a.pdf", bytes: Int = 5000, md5: String? = null, open: Boolean = false, source: String = "") =
  mapOf(
    "appId" to app, "token" to "t1", "operationId" to op, "url" to url, "fileName" to name, "contentId" to "c-$op",
    "md5" to (md5 ?: hex("MD5", LocalHttpsServer.body(bytes))), "expectedBytes" to bytes, "open" to open, "sourceJson" to source,
  )

/** What both TorbeTraInHost test classes start from: the example host and a trusted local HTTPS server. */
abstract class InHostFixture {
  val host = ExampleHost()
  val server = LocalHttpsServer().trust()

  // Each test instance builds its own host and server, and this tears both down afterwards.
  @After fun end() {
    host.destroy()
    server.close()
  }

  fun call(function: String, vararg args: Any?) = host.call("TorbeTraInHost", function, *args)

  // visible defaults to true and token to "t1", which is the token nearly every call in these
  // tests uses.
  fun open(app: String, vararg grants: String, visible: Boolean = true, token: String = "t1") =
    call("openServiceScope", app, token, visible, grants.toList())
}

/** The jobs of TorbeTraInHost, each through the module as the example host calls it. */
@RunWith(RobolectricTestRunner::class)
class InHostJobsTest : InHostFixture() {
  @Test fun serviceScopes() {
    open("scopes", "device.info@1", "haptics@1", visible = false)
    // A hidden scope refuses haptics as SESSION_CLOSED until it is made visible.
    assertEquals("SESSION_CLOSED", call("hapticImpact", "scopes", "t1", "light").code)
    call("setServiceScopeVisibility", "scopes", "t1", true)
    assertFalse(call("hapticImpact", "scopes", "t1", "light").rejected)
    // A reopen replaces the lease: the old token neither reads, hides nor closes the new one.
    open("scopes", "device.info@1", "haptics@1", token = "t2")
    assertEquals("SESSION_CLOSED", call("deviceInfo", "scopes", "t1").code)
    call("setServiceScopeVisibility", "scopes", "t1", false)
    call("closeServiceScope", "scopes", "t1")
    assertFalse(call("hapticImpact", "scopes", "t2", "light").rejected)
    call("closeServiceScope", "scopes", "t2")
    assertEquals("SESSION_CLOSED", call("deviceInfo", "scopes", "t2").code)
  }

  @Test fun deviceServices() {
    // The boot count written here comes back as bootId, as the string "4".
    Settings.Global.putInt(host.reactContext.contentResolver, Settings.Global.BOOT_COUNT, 4)
    open("device", "device.info@1", "device.uuid@1", "device.clock@1")
    open("other", "device.info@1")
    assertEquals("android", (call("deviceInfo", "device", "t1").value as Map<*, *>)["platform"])
    val uuid = call("deviceUUID", "device", "t1").value as String
    // Each call to deviceUUID yields a different value.
    assertNotEquals(uuid, call("deviceUUID", "device", "t1").value)
    assertEquals("4", (call("deviceClock", "device", "t1").value as Map<*, *>)["bootId"])
    // The "other" scope holds device.info@1 but not device.uuid@1.
    assertEquals("CAPABILITY_NOT_GRANTED", call("deviceUUID", "other", "t1").code)
  }

  @Test fun haptics() {
    open("haptic", "haptics@1")
    val vibrator = shadowOf(host.reactContext.getSystemService(Vibrator::class.java))
    // Each style is a single vibration: light 18 ms, medium 35 ms, heavy 55 ms. Any other style is
    // an invalid argument.
    listOf("light" to 18L, "medium" to 35L, "heavy" to 55L).forEach { (style, ms) ->
      assertFalse(call("hapticImpact", "haptic", "t1", style).rejected)
      assertEquals(ms, vibrator.milliseconds)
    }
    assertEquals("INVALID_ARGUMENT", call("hapticImpact", "haptic", "t1", "soft").code)
    assertFalse(call("hapticSelection", "haptic", "t1").rejected)
    // Selection goes through the window's haptic feedback rather than the vibrator.
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(host.activity.window.decorView).lastHapticFeedbackPerformed())
  }

  @Test fun filesDownload() {
    open("dl", "files.download@1")
    // The URL passes through one redirect before serving 5000 bytes.
    val url = "${server.base}/redirect/1/bytes/5000/a.pdf"
    assertFalse(call("filesDownload", request("dl", "op1", url)).rejected)
    val last = host.events.last { it.name == "onDownloadProgress" }.body!!
    // The last progress event reports all 5000 of 5000 bytes, as doubles.
    assertEquals(listOf("op1", 5000.0, 5000.0), listOf(last["operationId"], last["bytesDownloaded"], last["totalBytes"]))
    // The download completes, but a wrong MD5 turns it into a failure.
    assertEquals("NATIVE_FAILURE", call("filesDownload", request("dl", "op2", url, md5 = "0".repeat(32))).code)
    // An empty md5 leaves only the size check, and 4999 expected against 5000 received fails it.
    assertEquals("NATIVE_FAILURE", call("filesDownload", request("dl", "op3", url, bytes = 5000, md5 = "") + ("expectedBytes" to 4999)).code)
    // The same content again: the viewer opens the stored copy, which took the next free name.
    val opened = Uri.parse((call("filesDownload", request("dl", "op4", url, open = true)).value as Map<*, *>)["uri"] as String)
    assertTrue(File(opened.path!!).isFile)
    // The name parameter keeps the requested name, while the file parameter points at the stored
    // copy.
    assertEquals("a.pdf", opened.getQueryParameter("name"))
    assertEquals("a (1).pdf", File(Uri.parse(opened.getQueryParameter("file")).path!!).name)
  }

  @Test fun cancelAndCloseDuringDownload() {
    open("slow", "files.download@1", "files.download-library@1")
    // The loop runs twice: filesCancel must reject with USER_CANCELLED and closeServiceScope with
    // SESSION_CLOSED.
    for ((stop, code) in listOf("filesCancel" to "USER_CANCELLED", "closeServiceScope" to "SESSION_CLOSED")) {
      val started = CountDownLatch(1)
      // The latch opens on the first event carrying this operation id, so the stop arrives while
      // the transfer is under way.
      host.onEvent = { if (it.body?.get("operationId") == stop) started.countDown() }
      val outcome = host.start("TorbeTraInHost", "filesDownload", request("slow", stop, "${server.base}/slow/1000000/b.pdf", bytes = 1000000))
      assertTrue(started.await(10, SECONDS))
      // filesCancel also takes the operation id to cancel, while closeServiceScope needs only the
      // app and token.
      if (stop == "filesCancel") call(stop, "slow", "t1", stop) else call(stop, "slow", "t1")
      assertEquals(code, outcome.get(10, SECONDS).code)
    }
    open("slow", "files.download-library@1")
    // The reopened scope lists nothing, so neither stopped download was kept.
    assertEquals(emptyList<Any>(), call("filesList", "slow", "t1").value)
  }

  @Test fun filesListAndOpen() {
    open("lib", "files.download@1", "files.download-library@1")
    val source = """{"url":"https://localhost/a.pdf","reference":"ref-1"}"""
    call("filesDownload", request("lib", "op1", "${server.base}/bytes/5000/a.pdf", source = source))
    // Moving the clock gives the two downloads different times. The list comes back newest first,
    // with b.txt ahead of a.pdf.
    host.advance(1000)
    call("filesDownload", request("lib", "op2", "${server.base}/bytes/300/b.txt", name = "b.txt", bytes = 300))
    val listed = call("filesList", "lib", "t1").value as List<*>
    assertEquals(listOf("b.txt" to "", "a.pdf" to source), listed.map { it as Map<*, *>; it["fileName"] to it["sourceJson"] })
    val id = (listed[1] as Map<*, *>)["downloadId"]
    // An id that is not a download id is an invalid argument, not a miss.
    assertEquals("INVALID_ARGUMENT", call("filesOpen", "lib", "t1", "not-an-id", "open1").code)
    val opened = call("filesOpen", "lib", "t1", id, "open1").value as Map<*, *>
    assertEquals("a.pdf", opened["fileName"])
    assertEquals("a.pdf", Uri.parse(opened["uri"] as String).getQueryParameter("name"))
  }

  @Test fun filesPrepareLocalFile() {
    open("local", "host.file-library@1", "files.download@1", "files.download-library@1")
    val inApp = File(host.reactContext.filesDir, "notes.txt").apply { writeText("hello") }
    val prepared = call("filesPrepareLocalFile", "local", "t1", mapOf("uri" to inApp.toURI().toString(), "fileName" to "notes.txt"))
    val viewed = Uri.parse((prepared.value as Map<*, *>)["uri"] as String).getQueryParameter("file")
    // A file inside filesDir, given by uri, is served from its canonical path.
    assertEquals(inApp.canonicalPath, Uri.parse(viewed).path)
    call("filesDownload", request("local", "op1", "${server.base}/bytes/5000/c.pdf", name = "c.pdf"))
    val id = ((call("filesList", "local", "t1").value as List<*>)[0] as Map<*, *>)["downloadId"]
    assertEquals("c.pdf", (call("filesPrepareLocalFile", "local", "t1", mapOf("downloadId" to id)).value as Map<*, *>)["fileName"])
    // Outside the app, its database and a stored download (reached only by downloadId) are all refused.
    val database = File(host.reactContext.dataDir, "databases/host.db").apply { parentFile!!.mkdirs(); writeText("private") }
    val stored = File(host.reactContext.filesDir, "rn-miniapp-downloads").walk().first { it.name == "c.pdf" }
    // Three files are refused: a temp file outside the app, the database under dataDir, and a
    // stored download addressed by uri rather than by id.
    for (file in listOf(File.createTempFile("outside", ".txt").apply { deleteOnExit() }, database, stored)) {
      val refused = call("filesPrepareLocalFile", "local", "t1", mapOf("uri" to file.toURI().toString(), "fileName" to "outside.txt"))
      assertEquals("INVALID_ARGUMENT", refused.code)
    }
  }

  @Test fun bundledArtifactDirectory() {
    val uri = call("bundledArtifactDirectory").value as String
    val artifact = File(URI(uri))
    val listed = JSONObject(File(artifact, "artifact.json").readText()).getJSONObject("files").getJSONObject("main.hbc")
    val bytes = File(artifact, "main.hbc").readBytes()
    // The bundled inventory's size and SHA-256 for main.hbc match the file beside it.
    assertEquals(listOf(listed.getLong("size"), listed.getString("sha256")), listOf(bytes.size.toLong(), hex("SHA-256", bytes)))
    // A second call gives the same URI.
    assertEquals(uri, call("bundledArtifactDirectory").value)
  }
}
