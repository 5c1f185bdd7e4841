package com.torbetra.container

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each mini-app's downloaded code artifacts under
 * filesDir/rn-miniapp-artifacts/<sha256(appId)>/: state.json (the marks, written with AtomicFile),
 * versions/<version>/ (verified trees) and staging/<stagingToken>/ (work in progress). Stagings,
 * leases and launch tokens belong to an owner (a module instance) and live in memory only; the
 * pending launch is also written to state.json, so a launch that crashed the process can still be
 * marked failed with its history token.
 */
internal object MiniAppArtifactStore {
  private const val ROOT = "rn-miniapp-artifacts"
  private const val STATE = "state.json"
  private const val VERSIONS = "versions"
  private const val STAGING = "staging"
  private const val INVENTORY = "artifact.json"
  private const val ARCHIVE = "artifact.zip"
  private const val FILES = "files"
  private const val EXTRACT = "extract"

  /** sha256 and size are the archive's, or for an unpacked tree its artifact.json's. */
  private class Stored(val sha256: String, val size: Long, val stagingToken: String, var retired: Boolean)
  private class Pending(val version: String, val historyToken: String)
  private class AppState(
    var generation: String? = null,
    var active: String? = null,
    var override: String? = null,
    var staged: String? = null,
    var pendingLaunch: Pending? = null,
    val failed: MutableList<String> = mutableListOf(),
    val versions: MutableMap<String, Stored> = linkedMapOf(),
  ) {
    // Retired trees are kept only for their leases, after a generation change.
    fun usable(version: String) = versions[version]?.retired == false && version !in failed
  }

  private class Staging(val token: String, val appId: String, val owner: String, val dir: File) {
    val canceled = AtomicBoolean(false)
    var busy = false
  }

  private class Lease(val appId: String, val version: String, val owner: String)
  private class Launch(val appId: String, val version: String, val historyToken: String, val owner: String)
  private class Checked(val version: String, val sha256: String, val size: Long)

  /** One lock for all apps and owners; it guards the maps below and every state.json. */
  private val lock = Any()
  private val stagings = mutableMapOf<String, Staging>()
  private val leases = mutableMapOf<String, Lease>()
  private val launches = mutableMapOf<String, Launch>()

  fun configure(context: Context, appId: String, generation: String): Map<String, Any?> = synchronized(lock) {
    val state = load(context, appId)
    if (state.generation != generation) {
      // A new host generation cannot run older artifacts: every mark goes (failed ones too, as
      // they failed under the old host) and so does every tree no lease holds. Leased trees stay,
      // retired, until a cleanup after their release. Open stagings are left to their owners.
      state.generation = generation
      state.active = null
      state.override = null
      state.staged = null
      state.pendingLaunch = null
      state.failed.clear()
      state.versions.values.forEach { it.retired = true }
      launches.values.removeAll { it.appId == appId }
      commit(context, appId, state, prune = true)
    }
    stateMap(state)
  }

  fun state(context: Context, appId: String): Map<String, Any?> = synchronized(lock) { stateMap(load(context, appId)) }

  fun shouldStage(context: Context, appId: String, artifactId: String, sha256: String, byteLength: Double): Boolean =
    synchronized(lock) {
      val state = load(context, appId)
      val stored = state.versions[artifactId]
      val same = stored != null && !stored.retired && stored.sha256 == sha256.lowercase() && stored.size.toDouble() == byteLength
      !(same || artifactId in state.failed)
    }

  fun prepare(context: Context, appId: String, owner: String): Map<String, String> = synchronized(lock) {
    // verifyAndStage names no staging, so an owner has at most one open per app: a new prepare
    // replaces (aborts) the previous one.
    stagings.values.filter { it.appId == appId && it.owner == owner }.forEach { abort(it) }
    val root = File(appDir(context, appId), STAGING)
    // Folders no live staging owns were left by an earlier process.
    root.listFiles().orEmpty().filter { it.name !in stagings }.forEach { removeTree(it) }
    val token = UUID.randomUUID().toString()
    val dir = File(root, token)
    check(File(dir, FILES).mkdirs()) { "Unable to create artifact staging" }
    stagings[token] = Staging(token, appId, owner, dir)
    mapOf(
      "stagingToken" to token,
      "directory" to Uri.fromFile(File(dir, FILES)).toString(),
      "archive" to Uri.fromFile(File(dir, ARCHIVE)).toString(),
    )
  }

  /**
   * Verifies the owner's open staging: the archive when version is given (expectedSize and sha256
   * then come from the signed release record), else the unpacked tree. The verified tree becomes
   * versions/<version> and the staged artifact, or the override when override is true. The checks
   * run outside the lock, so an abort can stop them.
   */
  fun verifyAndStage(
    context: Context,
    appId: String,
    owner: String,
    version: String? = null,
    expectedSize: Double? = null,
    sha256: String? = null,
    override: Boolean = false,
  ): Map<String, Any?> {
    val staging = synchronized(lock) {
      val open = stagings.values.firstOrNull { it.appId == appId && it.owner == owner }
        ?: throw IllegalStateException("No open artifact staging")
      check(!open.busy) { "Artifact staging is already being verified" }
      version?.let { checkNewVersion(load(context, appId), it) }
      open.also { it.busy = true }
    }
    val canceled = { staging.canceled.get() }
    val work = File(staging.dir, if (version == null) FILES else EXTRACT)
    try {
      val checked =
        if (version == null) {
          verifyTree(work, canceled)
        } else {
          verifyArchive(File(staging.dir, ARCHIVE), work, version, checkNotNull(expectedSize), checkNotNull(sha256), canceled)
        }
      return synchronized(lock) {
        check(!canceled()) { "Artifact staging was aborted" }
        val state = load(context, appId)
        checkNewVersion(state, checked.version)
        val target = versionDir(context, appId, checked.version)
        // A tree there is not in state: it was left by a crash between this rename and the write.
        removeTree(target)
        target.parentFile?.mkdirs()
        check(work.renameTo(target)) { "Unable to store artifact" }
        state.versions[checked.version] = Stored(checked.sha256, checked.size, staging.token, false)
        if (override) state.override = checked.version else state.staged = checked.version
        save(context, appId, state)
        stagings.remove(staging.token)
        removeTree(staging.dir)
        mapOf("version" to checked.version, "stagingToken" to staging.token)
      }
    } catch (error: Throwable) {
      // A refused archive's partial extraction goes, so the staging can be tried again; an
      // unpacked tree stays as the caller wrote it.
      if (version != null) removeTree(work)
      throw error
    } finally {
      synchronized(lock) {
        staging.busy = false
        // An abort during the checks left the folder to this thread.
        if (staging.canceled.get()) removeTree(staging.dir)
      }
    }
  }

  fun selectOverride(context: Context, appId: String, stagingToken: String): Map<String, Any?> = synchronized(lock) {
    val state = load(context, appId)
    state.override = storedByToken(state, stagingToken).also { require(state.usable(it)) { "Artifact is not usable" } }
    save(context, appId, state)
    stateMap(state)
  }

  fun clearOverride(context: Context, appId: String): Map<String, Any?> = synchronized(lock) {
    // Only the mark goes; the tree stays selectable by its token until the next cleanup.
    val state = load(context, appId)
    state.override = null
    save(context, appId, state)
    stateMap(state)
  }

  /** Returns false when no token is given and nothing is staged. */
  fun discardStaged(context: Context, appId: String, stagingToken: String?): Boolean = synchronized(lock) {
    val state = load(context, appId)
    val version = if (stagingToken == null) state.staged ?: return false else storedByToken(state, stagingToken)
    // A pending launch's tree is kept too, or markArtifactHealthy would activate a deleted tree.
    check(version != state.active && version != state.pendingLaunch?.version && !leased(appId, version)) {
      "Artifact is active, launching or leased"
    }
    state.versions.remove(version)
    if (state.staged == version) state.staged = null
    if (state.override == version) state.override = null
    save(context, appId, state)
    removeTree(versionDir(context, appId, version))
    true
  }

  fun abortStaging(context: Context, appId: String, stagingToken: String, owner: String): Map<String, Any?> =
    synchronized(lock) {
      val staging = stagings[stagingToken]
      require(staging != null && staging.appId == appId && staging.owner == owner) { "Unknown artifact staging token" }
      abort(staging)
      stateMap(load(context, appId))
    }

  /** Lends a stored version: null when it is not stored, retired or failed. */
  fun getLocalArtifact(context: Context, appId: String, version: String, owner: String): Map<String, String>? =
    synchronized(lock) {
      if (!load(context, appId).usable(version)) return null
      val handle = UUID.randomUUID().toString()
      leases[handle] = Lease(appId, version, owner)
      mapOf("handle" to handle, "directory" to Uri.fromFile(versionDir(context, appId, version)).toString())
    }

  // Leases live in memory, so the context is not needed. Only the lease goes: the tree, if nothing
  // else keeps it, is deleted at the next cleanup.
  fun releaseLocalArtifact(@Suppress("UNUSED_PARAMETER") context: Context, handle: String) {
    synchronized(lock) { require(leases.remove(handle) != null) { "Unknown local artifact handle" } }
  }

  /** OnDestroy: the owner's leases and launch tokens go and its stagings are aborted. */
  fun releaseLocalArtifacts(@Suppress("UNUSED_PARAMETER") context: Context, owner: String) {
    synchronized(lock) {
      leases.values.removeAll { it.owner == owner }
      // The pending launch stays in state.json, so its history token can still mark it failed.
      launches.values.removeAll { it.owner == owner }
      stagings.values.filter { it.owner == owner }.forEach { abort(it) }
    }
  }

  fun beginArtifactLaunch(context: Context, appId: String, version: String, owner: String): Map<String, String> =
    synchronized(lock) {
      val state = load(context, appId)
      require(state.usable(version)) { "Unknown artifact version" }
      // A new launch replaces one still pending; the old one's tokens stop working.
      state.pendingLaunch?.let { old -> launches.values.removeAll { it.historyToken == old.historyToken } }
      val launch = Launch(appId, version, UUID.randomUUID().toString(), owner)
      state.pendingLaunch = Pending(version, launch.historyToken)
      save(context, appId, state)
      val launchToken = UUID.randomUUID().toString()
      launches[launchToken] = launch
      mapOf("launchToken" to launchToken, "historyToken" to launch.historyToken)
    }

  fun cancelArtifactLaunch(context: Context, appId: String, launchToken: String, owner: String): Map<String, Any?> =
    synchronized(lock) {
      val state = load(context, appId)
      pending(state, appId, launchToken, owner)
      state.pendingLaunch = null
      save(context, appId, state)
      launches.remove(launchToken)
      stateMap(state)
    }

  fun markArtifactHealthy(context: Context, appId: String, launchToken: String, owner: String): Map<String, Any?> =
    synchronized(lock) {
      val state = load(context, appId)
      val launch = pending(state, appId, launchToken, owner)
      state.active = launch.version
      if (state.staged == launch.version) state.staged = null
      state.pendingLaunch = null
      commit(context, appId, state, prune = true)
      launches.remove(launchToken)
      stateMap(state)
    }

  /**
   * Only the pending launch's history token is known: a launch already marked healthy or
   * cancelled cannot fail any more. The active version stays (the rollback), unless it is the one
   * that failed: then none is active, since older trees were pruned when it became active.
   */
  fun markArtifactFailed(context: Context, appId: String, historyToken: String): Map<String, Any?> = synchronized(lock) {
    val state = load(context, appId)
    val pending = state.pendingLaunch
    require(pending != null && pending.historyToken == historyToken) { "Unknown artifact history token" }
    val version = pending.version
    if (version !in state.failed) state.failed += version
    if (state.active == version) state.active = null
    if (state.staged == version) state.staged = null
    if (state.override == version) state.override = null
    state.pendingLaunch = null
    // The failed tree is cleaned up like any other unmarked one.
    commit(context, appId, state, prune = true)
    launches.values.removeAll { it.historyToken == historyToken }
    stateMap(state)
  }

  private fun abort(staging: Staging) {
    stagings.remove(staging.token)
    staging.canceled.set(true)
    // A running verification polls the flag and removes the folder itself when it stops.
    if (!staging.busy) removeTree(staging.dir)
  }

  private fun pending(state: AppState, appId: String, launchToken: String, owner: String): Launch {
    val launch = launches[launchToken]
    require(
      launch != null && launch.appId == appId && launch.owner == owner &&
        state.pendingLaunch?.historyToken == launch.historyToken,
    ) { "Unknown artifact launch token" }
    return launch
  }

  private fun storedByToken(state: AppState, stagingToken: String): String =
    state.versions.entries.firstOrNull { it.value.stagingToken == stagingToken }?.key
      ?: throw IllegalArgumentException("Unknown artifact staging token")

  private fun leased(appId: String, version: String) = leases.values.any { it.appId == appId && it.version == version }

  private fun checkNewVersion(state: AppState, version: String) {
    // The version names a folder, so it must be one plain path segment.
    require(version.isNotEmpty() && version != "." && version != ".." && '/' !in version && '\\' !in version) {
      "Invalid artifact version"
    }
    check(version !in state.failed) { "Artifact version $version is marked failed" }
    // A stored version is never replaced in place; shouldStageArtifact tells the caller so.
    check(version !in state.versions) { "Artifact version $version is already stored" }
  }

  /**
   * The archive's inventory is its artifact.json: {"version", "files": {path: size}}. MiniAppZip
   * then unpacks exactly those entries plus artifact.json, or throws.
   */
  private fun verifyArchive(
    archive: File,
    work: File,
    version: String,
    expectedSize: Double,
    sha256: String,
    canceled: () -> Boolean,
  ): Checked {
    require(archive.isFile && archive.length().toDouble() == expectedSize) { "Artifact archive size mismatch" }
    val digest = sha256(archive, canceled)
    require(digest == sha256.lowercase()) { "Artifact archive SHA-256 mismatch" }
    val expected = ZipFile(archive).use { zip ->
      val entry = zip.getEntry(INVENTORY) ?: throw IllegalStateException("Artifact archive has no $INVENTORY")
      val inventory = JSONObject(zip.getInputStream(entry).use { String(it.readBytes()) })
      require(inventory.getString("version") == version) { "Artifact archive holds another version" }
      val files = inventory.getJSONObject("files")
      files.keys().asSequence().associateWith { files.getLong(it) } + (INVENTORY to entry.size)
    }
    removeTree(work)
    check(work.mkdirs()) { "Unable to create artifact extraction folder" }
    // MiniAppZip needs the folders of nested names to exist; only those inside work are made, and
    // MiniAppZip refuses the others.
    for (name in expected.keys) {
      val output = File(work, name)
      if (output.canonicalPath.startsWith(work.canonicalPath + File.separator)) output.parentFile?.mkdirs()
    }
    MiniAppZip.extract(archive, work, expected, canceled)
    return Checked(version, digest, archive.length())
  }

  /**
   * An unpacked tree's artifact.json lists {"version", "files": {path: {size, sha256}}}; every listed
   * file must match and no other file may be there. Its identity is artifact.json's own SHA-256 and
   * size, since that file pins every other one.
   */
  private fun verifyTree(work: File, canceled: () -> Boolean): Checked {
    val inventoryFile = File(work, INVENTORY)
    val bytes = inventoryFile.readBytes()
    val inventory = JSONObject(String(bytes))
    val files = inventory.getJSONObject("files")
    val listed = files.keys().asSequence().toSet() - INVENTORY
    val present = work.walk().filter { it.isFile }.map { it.relativeTo(work).invariantSeparatorsPath }.toSet() - INVENTORY
    check(present == listed) { "Artifact tree differs from its inventory" }
    for (name in listed) {
      val file = File(work, name)
      val entry = files.getJSONObject(name)
      check(file.length() == entry.getLong("size") && sha256(file, canceled) == entry.getString("sha256").lowercase()) {
        "Artifact file $name does not match its inventory"
      }
    }
    return Checked(inventory.getString("version"), hex(MessageDigest.getInstance("SHA-256").digest(bytes)), bytes.size.toLong())
  }

  private fun sha256(file: File, canceled: () -> Boolean): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    file.inputStream().use { input ->
      while (true) {
        // Polled like MiniAppZip does, so an abort also stops the hashing of a large archive.
        check(!canceled()) { "Artifact staging was aborted" }
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }
    return hex(digest.digest())
  }

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  // Named like the app's downloads folder, by MiniAppFilesService's hash of the app id.
  private fun appDir(context: Context, appId: String) = File(File(context.filesDir, ROOT), MiniAppFilesService.sha256(appId))

  private fun versionDir(context: Context, appId: String, version: String) =
    File(File(appDir(context, appId), VERSIONS), version)

  /**
   * Writes state, then deletes (when prune is set) every stored tree that is neither active,
   * staged, override nor leased. Trees go only after the write, so state never names a missing one.
   */
  private fun commit(context: Context, appId: String, state: AppState, prune: Boolean) {
    val kept = setOfNotNull(state.active, state.staged, state.override)
    val dropped = if (prune) state.versions.keys.filter { it !in kept && !leased(appId, it) } else emptyList()
    dropped.forEach { state.versions.remove(it) }
    save(context, appId, state)
    dropped.forEach { removeTree(versionDir(context, appId, it)) }
  }

  private fun stateFile(context: Context, appId: String) = AtomicFile(File(appDir(context, appId), STATE))

  private fun load(context: Context, appId: String): AppState {
    val bytes = try {
      stateFile(context, appId).readFully()
    } catch (_: FileNotFoundException) {
      return AppState()
    }
    val json = JSONObject(String(bytes))
    fun text(from: JSONObject, name: String) = if (from.isNull(name)) null else from.getString(name)
    val failed = json.optJSONArray("failed") ?: JSONArray()
    val versions = json.optJSONObject("versions") ?: JSONObject()
    return AppState(
      text(json, "generation"),
      text(json, "active"),
      text(json, "override"),
      text(json, "staged"),
      json.optJSONObject("pendingLaunch")?.let { Pending(it.getString("version"), it.getString("historyToken")) },
      (0 until failed.length()).mapTo(mutableListOf()) { failed.getString(it) },
      versions.keys().asSequence().associateWithTo(linkedMapOf()) {
        val stored = versions.getJSONObject(it)
        Stored(stored.getString("sha256"), stored.getLong("size"), stored.getString("stagingToken"), stored.optBoolean("retired"))
      },
    )
  }

  private fun save(context: Context, appId: String, state: AppState) {
    val json = JSONObject()
      .put("generation", state.generation)
      .put("active", state.active)
      .put("override", state.override)
      .put("staged", state.staged)
      .put("pendingLaunch", state.pendingLaunch?.let { JSONObject().put("version", it.version).put("historyToken", it.historyToken) })
      .put("failed", JSONArray(state.failed))
      .put(
        "versions",
        JSONObject(
          state.versions.mapValues { (_, it) ->
            JSONObject().put("sha256", it.sha256).put("size", it.size).put("stagingToken", it.stagingToken).put("retired", it.retired)
          },
        ),
      )
    val file = stateFile(context, appId)
    file.baseFile.parentFile?.mkdirs()
    val output = file.startWrite()
    try {
      output.write(json.toString().toByteArray())
      file.finishWrite(output)
    } catch (error: Throwable) {
      file.failWrite(output)
      throw error
    }
  }

  private fun stateMap(state: AppState): Map<String, Any?> {
    fun artifact(version: String?) = version?.let { mapOf("version" to it, "sha256" to state.versions[it]?.sha256) }
    return mapOf(
      "generation" to state.generation,
      "active" to artifact(state.active),
      "override" to artifact(state.override),
      "staged" to artifact(state.staged),
      "pendingLaunch" to state.pendingLaunch?.let { mapOf("version" to it.version, "historyToken" to it.historyToken) },
      "failed" to state.failed.toList(),
    )
  }

  private fun removeTree(file: File) {
    // A symlink is deleted as a link without descending, so nothing outside the store is touched.
    if (file.isDirectory && !Files.isSymbolicLink(file.toPath())) file.listFiles().orEmpty().forEach { removeTree(it) }
    file.delete()
  }
}
