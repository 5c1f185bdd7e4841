package com.torbetra.container.inhost

import com.lordenia.bd.ExampleHost
import com.lordenia.bd.HermesSteps
import com.lordenia.bd.hex
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PreparedBytecodeTest {
  private val host = ExampleHost()
  private val url = "miniapp://app/index.hbc"

  /**
   * The arguments are, in order, the file URI, its length, its SHA-256 hex and the expected
   * version, as hbc builds them.
   */
  private fun prepare(args: List<Any>) = host.call("TorbeTraInHost", "prepare", *args.toTypedArray())

  /** A Hermes bytecode header (little-endian magic, then [version]) followed by [body]. */
  private fun bytecode(version: Int, body: ByteArray = ByteArray(0)): ByteArray =
    ByteBuffer.allocate(12 + body.size).order(ByteOrder.LITTLE_ENDIAN).putLong(0x1F1903C103BC1FC6).putInt(version).put(body).array()

  /** Writes [bytes] to [name] under the app's data directory; answers prepare's arguments for it. */
  private fun hbc(name: String = "app/index.hbc", bytes: ByteArray = bytecode(96, "body".toByteArray())): List<Any> {
    // mkdirs on the parent is needed because the default name "app/index.hbc" has a subfolder.
    val file = File(host.reactContext.applicationInfo.dataDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    // The version argument is always 96, whatever version the bytes carry, so a test that wants
    // another version edits the list. The default file is 12 header bytes plus the 4 bytes of
    // "body", 16 in all, which the length refusal below reports as found.
    return listOf(file.toURI().toString(), bytes.size.toLong(), hex("SHA-256", bytes), 96)
  }

  private fun evaluate(handle: Any?, sourceURL: String = url) = host.call("TorbeTraInHost", "evaluate", handle, sourceURL)

  private fun release(handle: Any?) = host.call("TorbeTraInHost", "release", handle)

  @After
  fun tearDown() = host.destroy()

  @Test
  fun prepareThenEvaluateHandsTheBytesAndUrlToTheRuntimeOnce() {
    // Only the tests that evaluate give the host a runtime; the tests that only prepare leave
    // runtimeAddress unset.
    host.runtimeAddress = HermesSteps.createRuntime()
    val handle = prepare(hbc()).value as String
    assertFalse(evaluate(handle).rejected)
    assertEquals(listOf(url), HermesSteps.evaluatedUrls(host.runtimeAddress).toList())
    val file = File(host.reactContext.applicationInfo.dataDir, "app/index.hbc")
    assertArrayEquals(file.readBytes(), HermesSteps.evaluatedBytes(host.runtimeAddress, 0))
    // The handle is spent by the first evaluate.
    assertEquals("Unknown prepared HBC handle", evaluate(handle).message)
    // The refused second evaluate adds no URL, so the count stays at one.
    assertEquals(1, HermesSteps.evaluatedUrls(host.runtimeAddress).size)
  }

  @Test
  fun releaseFreesTheHandleUnevaluated() {
    host.runtimeAddress = HermesSteps.createRuntime()
    val handle = prepare(hbc()).value
    assertFalse(release(handle).rejected)
    assertEquals("Unknown prepared HBC handle", evaluate(handle).message)
    assertEquals(0, HermesSteps.evaluatedUrls(host.runtimeAddress).size)
    // An unknown or spent handle is ignored by release.
    assertFalse(release(handle).rejected)
    assertFalse(release("no-such-handle").rejected)
  }

  @Test
  fun prepareRefusesFilesThatAreNotTheExpectedBytecode() {
    // Each refusal starts from a copy of good and breaks one argument: index 1 claims 17 bytes
    // against the 16 written, index 2 gives a wrong hash and index 3 expects version 95.
    val good = hbc()
    val refusals =
      mapOf(
        "HBC length mismatch: expected 17, found 16" to good.toMutableList().also { it[1] = 17L },
        "HBC SHA-256 mismatch" to good.toMutableList().also { it[2] = "0".repeat(64) },
        "HBC version mismatch: expected 95, found 96" to good.toMutableList().also { it[3] = 95 },
        "Not Hermes bytecode: bad magic" to hbc("bad.hbc", bytecode(96).also { it[0] = 0 }),
      )
    // The bad-magic case writes its own file with the first byte zeroed and passes that file's
    // true length and hash, so only the magic can fail.
    refusals.forEach { (message, args) ->
      assertEquals(ExampleHost.Outcome(null, "ERR_UNEXPECTED", message), prepare(args))
    }
    // A sibling sharing the data directory's name as a prefix is outside it.
    val sibling = File(host.reactContext.applicationInfo.dataDir + "2/x.hbc").toURI().toString()
    // The sibling file is never written, so the refusal rests on its path alone; good.drop(1)
    // reuses the good length, hash and version.
    assertEquals("HBC must be inside application private storage", prepare(listOf(sibling) + good.drop(1)).message)
  }

  @Test
  fun evaluateRefusesNonMiniappUrlsAndKeepsTheHandle() {
    host.runtimeAddress = HermesSteps.createRuntime()
    val handle = prepare(hbc()).value
    assertEquals("An artifact miniapp:// source URL is required", evaluate(handle, "https://app/index.hbc").message)
    assertFalse(evaluate(handle).rejected)
  }

  @Test
  fun budgetOf32HandlesAnd64MiBIsBusyUntilARelease() {
    val small = hbc()
    // Thirty-two prepares of the same 16-byte file fill the handle count, the 33rd is refused as
    // busy, and one release makes room for exactly one more.
    val handles = (1..32).map { prepare(small).value }.toMutableList()
    assertEquals("NATIVE_LOADER_BUSY", prepare(small).code)
    release(handles.removeAt(0))
    handles += prepare(small).also { assertFalse(it.rejected) }.value
    handles.forEach { release(it) }
    // Two 32 MiB files fill the byte budget, so even 12 more bytes are refused.
    val big = hbc("big.hbc", bytecode(96, ByteArray(32 * 1024 * 1024 - 12)))
    // Each big file is 12 header bytes plus 32 MiB − 12, exactly 33,554,432 bytes; the second big
    // handle is never released, so the byte budget stays full.
    val bigHandle = prepare(big).value
    prepare(big)
    assertEquals("NATIVE_LOADER_BUSY", prepare(hbc("small.hbc", bytecode(96))).code)
    release(bigHandle)
    // Releasing one big handle frees 32 MiB, and the 16-byte file fits again.
    assertFalse(prepare(small).rejected)
  }
}
