/*
 * Checks the rules beneath the TorbeTraInHost jobs. One set covers which code wins when a call is
 * malformed, has no session, lacks a grant or comes from a hidden scope. Others cover how many
 * redirects a download may follow, how each operation settles once under cancel and close, and how
 * much the download cache keeps. Most tests go through the host. The settle test builds
 * MiniAppFilesService directly, with a callback that grants any capability, and records every
 * resolve and reject.
 */
package com.torbetra.container.inhost

import android.os.Looper
import com.lordenia.bd.hex
import com.torbetra.container.CapabilityAuthorization
import com.torbetra.container.MiniAppFilesResult
import com.torbetra.container.MiniAppFilesService
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the TorbeTraInHost jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class InHostRulesTest : InHostFixture() {

  @Test fun downloadInputIsCheckedBeforeAnyRequest() {
    open("input", "files.download@1")
    val url = "${server.base}/bytes/10/a.pdf"
    // Each request breaks one rule: plain http, a path in the name, an .exe, opening a .pptx, a
    // short MD5, a fractional byte count, a space in the operation id, or a source URL with a
    // query.
    listOf(
      request("input", "op", url.replace("https:", "http:")),
      request("input", "op", url, name = "../a.pdf"),
      request("input", "op", url, name = "a.exe"),
      request("input", "op", url, name = "a.pptx", open = true),
      request("input", "op", url, md5 = "abc"),
      request("input", "op", url) + ("expectedBytes" to 1.5),
      request("input", "op one", url),
      request("input", "op", url, source = """{"url":"https://localhost/a?x=1","reference":"r"}"""),
    ).forEach { assertEquals(it.toString(), "INVALID_ARGUMENT", call("filesDownload", it).code) }
    // No progress event means each request was refused before anything was fetched.
    assertTrue(host.events.none { it.name == "onDownloadProgress" })
  }

  @Test fun sessionIsCheckedBeforeCapabilityAndVisibility() {
    val url = "${server.base}/bytes/10/a.pdf"
    // With no scope open, SESSION_CLOSED wins over every other check.
    assertEquals("SESSION_CLOSED", call("filesDownload", request("order", "op", url)).code)
    assertEquals("SESSION_CLOSED", call("filesList", "order", "t1").code)
    assertEquals("SESSION_CLOSED", call("deviceInfo", "order", "t1").code)
    open("order", "host.file-library@1", visible = false)
    // The capability is checked before visibility, so a hidden scope without files.download gets
    // CAPABILITY_NOT_GRANTED. A capability it does hold answers CAPABILITY_UNAVAILABLE while the
    // scope is hidden.
    assertEquals("CAPABILITY_NOT_GRANTED", call("filesDownload", request("order", "op", url)).code)
    assertEquals("CAPABILITY_NOT_GRANTED", call("filesList", "order", "t1").code)
    assertEquals("CAPABILITY_UNAVAILABLE", call("filesPrepareLocalFile", "order", "t1", mapOf("downloadId" to "0".repeat(64))).code)
    call("setServiceScopeVisibility", "order", "t1", true)
    // Once the scope is visible, the by-id form still needs a grant this scope lacks.
    assertEquals("CAPABILITY_NOT_GRANTED", call("filesPrepareLocalFile", "order", "t1", mapOf("downloadId" to "0".repeat(64))).code)
    open("order", "files.download@1", visible = false)
    assertEquals("CAPABILITY_UNAVAILABLE", call("filesDownload", request("order", "op", url, open = true)).code)
  }

  @Test fun redirectsStayHttpsAndAreLimited() {
    open("hops", "files.download@1")
    // Five redirects are followed and six are too many. A hop to http is an invalid argument, and
    // a missing path fails natively.
    assertFalse(call("filesDownload", request("hops", "op1", "${server.base}/redirect/5/bytes/10/a.pdf", bytes = 10)).rejected)
    assertEquals("NATIVE_FAILURE", call("filesDownload", request("hops", "op2", "${server.base}/redirect/6/bytes/10/a.pdf", bytes = 10)).code)
    assertEquals("INVALID_ARGUMENT", call("filesDownload", request("hops", "op3", "${server.base}/http/bytes/10/a.pdf", bytes = 10)).code)
    assertEquals("NATIVE_FAILURE", call("filesDownload", request("hops", "op4", "${server.base}/missing/a.pdf", bytes = 10)).code)
  }

  fun waitFor(condition: () -> Boolean) {
    // Polls every 5 ms and gives up after 10 s, which is 10,000,000,000 ns.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
      check(System.nanoTime() < deadline) { "timed out" }
      Thread.sleep(5)
    }
  }

  /** Each promise settles once, whoever of the worker, cancel, closeScope and invalidate comes first. */
  @Test fun operationsSettleOnceOnCancelAndClose() {
    val settled = CopyOnWriteArrayList<String>()
    val progress = CopyOnWriteArrayList<Any?>()
    // The last callback records the operation id of each progress event, which is how the test
    // knows the slow download has started.
    val service = MiniAppFilesService(host.reactContext, { _, token, _ -> CapabilityAuthorization.Granted(token) }, { _, _ -> true }, { progress += it["operationId"] })
    fun result(name: String) = object : MiniAppFilesResult {
      override fun resolve(value: Any?) { settled += "$name=$value" }
      override fun reject(code: String, message: String, cause: Throwable?) { settled += "$name:$code" }
    }
    fun download(op: String, content: String, path: String) =
      service.download("app", "t1", op, "${server.base}$path", "b.pdf", content, 0.0, "", "", result(op + content))
    download("slow", "c1", "/slow/1000000/b.pdf")
    waitFor { "slow" in progress }
    // While slow/c1 runs, the same operation id is busy, and so is the same content c1 under
    // another id. Both settle at once, before the cancel.
    download("slow", "c2", "/bytes/20/b.pdf")
    download("other", "c1", "/bytes/20/b.pdf")
    service.cancel("app", "t1", "slow")
    service.closeScope("app", "t1")
    Thread.sleep(300)
    assertEquals(listOf("slowc2:OPERATION_BUSY", "otherc1:OPERATION_BUSY", "slowc1:USER_CANCELLED"), settled.toList())
    // A preview cancelled while it waits for the main thread is not resolved afterwards.
    download("quick", "c3", "/bytes/20/b.pdf")
    waitFor { settled.size == 4 }
    // The download id is the SHA-256 of the content id's SHA-256 hex, a NUL and the file name,
    // here "c3" and b.pdf.
    val id = hex("SHA-256", "${hex("SHA-256", "c3".toByteArray())}\u0000b.pdf".toByteArray())
    service.openDownloadedFile("app", "t1", id, "preview", result("preview"))
    // Waits until the open has posted its work to the main thread, so the cancel lands in between.
    waitFor { !shadowOf(Looper.getMainLooper()).isIdle }
    service.cancel("app", "t1", "preview")
    host.idle()
    // After idling and invalidating, the preview has settled only as cancelled.
    service.invalidate()
    assertEquals(listOf("quickc3=null", "preview:USER_CANCELLED"), settled.drop(3))
  }

  /**
   * Two files of 300 shl 20 = 314,572,800 bytes hold 600 MiB, which is over the limit. The new
   * download evicts the file whose modification time is 1000 ms, together with its folder and its
   * source record, and leaves 300 MiB.
   */
  @Test fun cacheKeepsAtMost500MiBEvictingTheOldest() {
    open("cache", "files.download@1")
    val appDirectory = File(host.reactContext.filesDir, "rn-miniapp-downloads/${hex("SHA-256", "cache".toByteArray())}")
    val (oldest, older) = listOf("1", "2").map { n ->
      File(appDirectory, n.repeat(32)).apply { mkdirs() }.let { File(it, "old$n.pdf") }.also {
        RandomAccessFile(it, "rw").use { file -> file.setLength(300L shl 20) }
        it.setLastModified(n.toLong() * 1000)
      }
    }
    // The source record is named by the SHA-256 of the stored file's name.
    val record = File(oldest.parentFile, ".source-${hex("SHA-256", oldest.name.toByteArray())}.json").apply { writeText("{}") }
    assertFalse(call("filesDownload", request("cache", "op", "${server.base}/bytes/10/new.pdf", name = "new.pdf", bytes = 10)).rejected)
    assertFalse(oldest.exists() || record.exists() || oldest.parentFile!!.exists())
    assertTrue(older.exists())
  }
}
