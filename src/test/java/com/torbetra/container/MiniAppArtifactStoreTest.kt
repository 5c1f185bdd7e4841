/*
 * Drives the artifact-store jobs of TorbeTraInHost through ExampleHost for a single app id. Each
 * download is a ZIP built here, whose artifact.json lists the version and the size of every file.
 * The helpers chain the calls in the order the store needs. prepareArtifactStaging hands out a
 * staging with an archive path or a directory, and the test writes into it. A verify call then
 * checks the size and SHA-256 and stages the version under versions/. beginArtifactLaunch,
 * followed by markArtifactHealthy or markArtifactFailed, makes a staged version active or rolls it
 * back. Assertions read the store's state map or the files on disk.
 */
package com.torbetra.container

import com.lordenia.bd.ExampleHost
import com.lordenia.bd.hex
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The artifact jobs through TorbeTraInHost as the host calls them; a ZIP made here is the download. */
@RunWith(RobolectricTestRunner::class)
class MiniAppArtifactStoreTest {
  private val app = "app.one"
  /**
   * A var, because the restart test destroys this host and builds a new one in its place.
   */
  private lateinit var host: ExampleHost

  @Before
  fun setUp() {
    host = ExampleHost()
  }

  @After
  fun tearDown() = host.destroy()

  /**
   * Every call made through here must be accepted, and a rejection fails the test with the
   * function name and the host's message. Refusals are therefore checked through host.call
   * directly.
   */
  private fun call(function: String, vararg args: Any?): Any? {
    val outcome = host.call("TorbeTraInHost", function, *args)
    assertFalse("$function: ${outcome.message}", outcome.rejected)
    return outcome.value
  }

  @Suppress("UNCHECKED_CAST")
  private fun map(value: Any?) = value as Map<String, Any?>

  private fun state() = map(call("artifactState", app))

  private fun file(uri: Any?) = File(URI(uri as String))

  private fun sha(bytes: ByteArray) = hex("SHA-256", bytes)

  /**
   * The store keeps each app under the SHA-256 hex of its id, not under the id itself.
   */
  private val appDir get() = File(host.activity.filesDir, "rn-miniapp-artifacts/" + sha(app.toByteArray()))

  private fun stored(version: String) = File(appDir, "versions/$version").isDirectory

  /** Every file under the store with its content: equal snapshots mean nothing changed on disk. */
  private fun disk() = appDir.walk().filter { it.isFile }.associate { it.path to sha(it.readBytes()) }

  /**
   * listed defaults to the real byte count of each file. Passing a different map makes the
   * inventory disagree with the entries. artifact.json is written as the first entry, ahead of the
   * files it describes.
   */
  private fun zip(
    version: String,
    files: Map<String, ByteArray> = mapOf("main.js" to "v$version".toByteArray()),
    listed: Map<String, Long> = files.mapValues { it.value.size.toLong() },
  ): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
      zip.putNextEntry(ZipEntry("artifact.json"))
      zip.write(JSONObject(mapOf("version" to version, "files" to listed)).toString().toByteArray())
      files.forEach { (name, bytes) ->
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
      }
    }
    return out.toByteArray()
  }

  /** prepare → write the archive; returns the staging. */
  private fun prepareArchive(bytes: ByteArray) =
    map(call("prepareArtifactStaging", app)).also { file(it["archive"]).writeBytes(bytes) }

  /** prepare → write the archive → verify; returns the staging token. */
  private fun stage(version: String, function: String = "verifyArchiveAndStageArtifact", bytes: ByteArray = zip(version)): String {
    // The archive has to be on disk before the verify call, which gets its byte count and SHA-256.
    prepareArchive(bytes)
    return map(call(function, app, version, bytes.size, sha(bytes)))["stagingToken"] as String
  }

  /** prepare → write an unpacked tree ([listed] is its inventory's files); returns the inventory. */
  private fun prepareTree(version: String, files: Map<String, String>, listed: Map<String, String> = files): ByteArray {
    // A tree staging has no archive: the files go straight into the staging's directory. The
    // inventory records each listed file's text length and SHA-256, so a listed map that differs
    // from files makes it misdescribe the tree.
    val dir = file(map(call("prepareArtifactStaging", app))["directory"])
    files.forEach { (name, text) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeText(text) }
    val entries = listed.mapValues { mapOf("size" to it.value.length, "sha256" to sha(it.value.toByteArray())) }
    return JSONObject(mapOf("version" to version, "files" to entries)).toString().toByteArray().also { File(dir, "artifact.json").writeBytes(it) }
  }

  private fun launch(version: String) = map(call("beginArtifactLaunch", app, version))

  /**
   * Activation takes two calls: the launch yields the launchToken that markArtifactHealthy
   * consumes.
   */
  private fun activate(version: String) = call("markArtifactHealthy", app, launch(version)["launchToken"])

  /**
   * Null stays null, so an empty active or override slot reads as null.
   */
  private fun artifact(value: Any?) = value?.let { map(it)["version"] }

  @Test
  fun configureRecordsTheGenerationAndShouldStageSkipsAStoredVersion() {
    // On a fresh store, configuring sets only the generation: every slot is null and the failed
    // list is empty.
    val state = map(call("configureArtifacts", app, "g1"))
    assertEquals(mapOf("generation" to "g1", "active" to null, "override" to null, "staged" to null, "pendingLaunch" to null, "failed" to listOf<String>()), state)
    val bytes = zip("1")
    assertEquals(true, call("shouldStageArtifact", app, "1", sha(bytes), bytes.size))
    stage("1", bytes = bytes)
    // Once version 1 is stored with this digest and size, staging it again is declined. Version 2
    // with the same bytes is still wanted.
    assertEquals(false, call("shouldStageArtifact", app, "1", sha(bytes), bytes.size))
    assertEquals(true, call("shouldStageArtifact", app, "2", sha(bytes), bytes.size))
    assertEquals("g1", state()["generation"])
  }

  @Test
  fun anArchiveIsVerifiedAndStaged() {
    val bytes = zip("1", mapOf("main.js" to "one".toByteArray(), "assets/logo.txt" to "logo".toByteArray()))
    val staging = prepareArchive(bytes)
    val staged = map(call("verifyArchiveAndStageArtifact", app, "1", bytes.size, sha(bytes)))
    // The verify call answers with the version and the same staging token the prepare handed out.
    assertEquals(mapOf("version" to "1", "stagingToken" to staging["stagingToken"]), staged)
    assertEquals(mapOf("version" to "1", "sha256" to sha(bytes)), state()["staged"])
    assertEquals("logo", File(appDir, "versions/1/assets/logo.txt").readText())
    // After a successful stage, the staging folder, archive included, is gone.
    assertFalse(file(staging["archive"]).parentFile!!.exists())
  }

  @Test
  fun anUnpackedTreeIsVerifiedAndStaged() {
    val inventory = prepareTree("2", mapOf("lib/main.js" to "tree"))
    assertEquals("2", map(call("verifyAndStageArtifact", app))["version"])
    // A tree has no archive, so its staged digest is the SHA-256 of the inventory bytes.
    assertEquals(mapOf("version" to "2", "sha256" to sha(inventory)), state()["staged"])
    assertEquals("tree", File(appDir, "versions/2/lib/main.js").readText())
  }

  @Test
  fun overridesAreSelectedClearedAndStagedArtifactsDiscarded() {
    // Verifying as an override fills the override slot and leaves staged empty.
    val first = stage("1", "verifyArchiveAndOverrideArtifact")
    assertEquals("1", artifact(state()["override"]))
    assertNull(state()["staged"])
    val second = stage("2")
    assertEquals("2", artifact(map(call("selectOverrideArtifact", app, second))["override"]))
    assertNull(map(call("clearOverrideArtifact", app))["override"])
    // Passing null discards whatever is staged. A second null discard finds nothing and returns
    // false. The first staging token still reaches the override's version 1.
    assertEquals(true, call("discardStagedArtifact", app, null))
    assertFalse(stored("2"))
    assertNull(state()["staged"])
    assertEquals(false, call("discardStagedArtifact", app, null))
    assertEquals(true, call("discardStagedArtifact", app, first))
    assertFalse(stored("1"))
  }

  @Test
  fun abortDeletesTheStagingAndStopsARunningExtract() {
    val idle = map(call("prepareArtifactStaging", app))
    call("abortArtifactStaging", app, idle["stagingToken"])
    assertFalse(file(idle["directory"]).parentFile!!.exists())
    // 32 entries of 4 MiB zeros: a small archive whose extraction lasts long enough to catch.
    val zeros = ByteArray(4 shl 20)
    val bytes = zip("9", (1..32).associate { "part$it" to zeros })
    val staging = prepareArchive(bytes)
    val folder = file(staging["archive"]).parentFile!!
    // start returns a pending outcome, so the abort can be sent while verification is still
    // running.
    val settled = host.start("TorbeTraInHost", "verifyArchiveAndStageArtifact", app, "9", bytes.size, sha(bytes))
    val deadline = System.currentTimeMillis() + 30_000
    // Waits until extraction has written into the staging's extract folder. list() stays null
    // until that folder exists, and the loop gives up after 30 seconds.
    while (File(folder, "extract").list().isNullOrEmpty()) {
      assertTrue(System.currentTimeMillis() < deadline)
      Thread.sleep(1)
    }
    // Aborting mid-extraction settles the pending call with the cancellation message. It also
    // removes the whole staging and the partial version.
    call("abortArtifactStaging", app, staging["stagingToken"])
    assertEquals("Mini-app ZIP installation canceled", settled.get(30, TimeUnit.SECONDS).message)
    assertFalse(folder.exists())
    assertFalse(stored("9"))
  }

  @Test
  fun aLeasedVersionSurvivesTheCleanupThatDropsTheRest() {
    call("configureArtifacts", app, "g1")
    stage("1")
    stage("2")
    // A lease gives the stored directory and a handle. Version 3 was never staged, so its lookup
    // gives null.
    val lease = map(call("localArtifact", app, "1"))
    assertEquals("v1", File(file(lease["directory"]), "main.js").readText())
    assertNull(call("localArtifact", app, "3"))
    // A new generation drops every stored version no lease holds.
    call("configureArtifacts", app, "g2")
    assertTrue(stored("1"))
    assertFalse(stored("2"))
    // The leased version stays on disk, but it is no longer offered to new lookups.
    assertNull(call("localArtifact", app, "1"))
    call("releaseLocalArtifact", lease["handle"])
    // Once the lease is released, the next generation removes the version.
    call("configureArtifacts", app, "g3")
    assertFalse(stored("1"))
  }

  @Test
  fun aHealthyLaunchBecomesActiveAndPrunesTheRest() {
    stage("1")
    val first = launch("1")
    // A begun launch is recorded as pendingLaunch with a historyToken, next to the launchToken it
    // returns.
    assertEquals(mapOf("version" to "1", "historyToken" to first["historyToken"]), state()["pendingLaunch"])
    val healthy = map(call("markArtifactHealthy", app, first["launchToken"]))
    assertEquals(listOf("1", null, null), listOf(artifact(healthy["active"]), healthy["staged"], healthy["pendingLaunch"]))
    stage("2")
    // Cancelling clears the pending launch without activating 2, so activate launches it again.
    assertNull(map(call("cancelArtifactLaunch", app, launch("2")["launchToken"]))["pendingLaunch"])
    activate("2")
    assertEquals("2", artifact(state()["active"]))
    // Making 2 active deletes version 1, the previous active one.
    assertFalse(stored("1"))
  }

  @Test
  fun aFailedLaunchRollsBackToTheLastHealthyVersionAfterARestart() {
    stage("1")
    activate("1")
    stage("2")
    val history = launch("2")["historyToken"]
    // A restart: the launch token dies with the module, the pending launch is on disk.
    host.destroy()
    host = ExampleHost()
    // The new host still finds the pending launch by its historyToken, even though the old
    // launchToken is gone.
    assertEquals(history, map(state()["pendingLaunch"])["historyToken"])
    val rolled = map(call("markArtifactFailed", app, history))
    // Rollback restores 1 as active and records 2 as failed.
    assertEquals(listOf("1", null, null, listOf("2")), listOf(artifact(rolled["active"]), rolled["staged"], rolled["pendingLaunch"], rolled["failed"]))
    assertFalse(stored("2"))
    // A failed version is declined whatever digest and size are given.
    assertEquals(false, call("shouldStageArtifact", app, "2", "0", 1))
  }

  @Test
  fun refusalsChangeNothingOnDisk() {
    val token = stage("1")
    activate("1")
    val launchToken = launch("1")["launchToken"]
    // This launch token is spent by the cancel, so markArtifactHealthy refuses it below.
    call("cancelArtifactLaunch", app, launchToken)
    var before = disk()
    // Each refusal must leave the disk snapshot unchanged. before is retaken after every prepare,
    // because the prepare itself writes.
    fun refused(function: String, vararg args: Any?, on: ExampleHost = host) {
      assertTrue("$function ${args.toList()}", on.call("TorbeTraInHost", function, *args).rejected)
      assertEquals(before, disk())
    }
    fun refusedArchive(bytes: ByteArray, version: String = "2", size: Int = bytes.size, digest: String = sha(bytes)) {
      prepareArchive(bytes)
      before = disk()
      refused("verifyArchiveAndStageArtifact", app, version, size, digest)
    }
    val good = zip("2")
    // Four refusals follow. The size is one byte over. The digest belongs to another archive. The
    // version is not the one the archive names. The last archive is version 1, which is already
    // active.
    refusedArchive(good, size = good.size + 1)
    refusedArchive(good, digest = sha(zip("3")))
    refusedArchive(good, version = "3")
    refusedArchive(zip("1"), version = "1")
    // MiniAppZip's own checks: an entry the inventory lacks, a size the entry lacks.
    refusedArchive(zip("2", mapOf("main.js" to "a".toByteArray(), "extra.js" to "b".toByteArray()), mapOf("main.js" to 1L)))
    refusedArchive(zip("2", mapOf("main.js" to "a".toByteArray()), mapOf("main.js" to 2L)))
    prepareTree("2", mapOf("main.js" to "a", "extra.js" to "b"), mapOf("main.js" to "a"))
    before = disk()
    refused("verifyAndStageArtifact", app)
    prepareTree("2", mapOf("main.js" to "a"), mapOf("main.js" to "b"))
    before = disk()
    refused("verifyAndStageArtifact", app)
    // Another owner (a second module instance) can neither abort nor verify this owner's staging.
    val staging = prepareArchive(good)
    before = disk()
    // A second host is a separate owner of stagings.
    val other = ExampleHost()
    refused("abortArtifactStaging", app, staging["stagingToken"], on = other)
    refused("verifyArchiveAndStageArtifact", app, "2", good.size, sha(good), on = other)
    other.destroy()
    // Version 1 is active by now, so its staging token can no longer discard it.
    refused("discardStagedArtifact", app, token)
    refused("markArtifactHealthy", app, launchToken)
    // Every token-taking job is refused when given a token or version it does not know.
    for (unknown in listOf("abortArtifactStaging", "selectOverrideArtifact", "discardStagedArtifact", "beginArtifactLaunch", "cancelArtifactLaunch", "markArtifactHealthy", "markArtifactFailed")) {
      refused(unknown, app, "unknown")
    }
    refused("releaseLocalArtifact", "unknown")
  }
}
