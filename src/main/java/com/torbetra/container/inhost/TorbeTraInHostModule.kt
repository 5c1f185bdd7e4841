/*
 * Bridges a React Native host to mini-app native services through one Expo module named
 * TorbeTraInHost. Device and haptic calls first pass a scope check; file calls go to an
 * InHostFilesService; artifact calls go to MiniAppArtifactStore. Compiled bytecode moves through
 * prepare, then either evaluate or release. A single lock guards the prepared-handle map, the
 * budget counters, the destroyed flag, and the file service and context set in OnCreate. The
 * per-instance serviceOwner tags the scopes, staging and leases this instance opens, so that
 * OnDestroy can close or release them.
 */
package com.torbetra.container.inhost

import android.content.Context
import com.torbetra.container.MiniAppArtifactStore
import com.torbetra.container.MiniAppFilesResult
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URI
import java.util.UUID

class TorbeTraInHostModule : Module() {
  /**
   * pointer is the handle returned by prepareNative, and byteLength is the amount this entry holds
   * in the budget.
   */
  private data class Prepared(val pointer: Long, val byteLength: Long)
  /**
   * Guards prepared, reservedHandles, reservedBytes, destroyed, files and artifactContext, because
   * module functions may run on different threads.
   */
  private val lock = Any()
  private val prepared = mutableMapOf<String, Prepared>()
  /**
   * The counters cover both entries in prepared and prepare calls still in flight, so they can
   * briefly exceed what the map holds.
   */
  private var reservedHandles = 0
  private var reservedBytes = 0L
  private var destroyed = false
  /**
   * Random per module instance, so OnDestroy can close scopes and release artifacts belonging only
   * to this instance.
   */
  private val serviceOwner = UUID.randomUUID().toString()
  private val haptics = InHostHapticServices()
  private val bundledArtifacts = InHostBundledArtifacts()
  private var artifactContext: Context? = null
  private var files: InHostFilesService? = null

  override fun definition() = ModuleDefinition {
    Name("TorbeTraInHost")
    Events("onDownloadProgress")
    // files and artifactContext are reached only through fileService() and artifactContext(),
    // which throw until this block has run.
    OnCreate {
      synchronized(lock) {
        artifactContext = checkNotNull(appContext.reactContext) { "React context unavailable" }.applicationContext
        files =
          InHostFilesService(
            checkNotNull(appContext.reactContext) { "React context unavailable" },
            { event -> sendEvent("onDownloadProgress", event) },
          )
      }
    }
    Function("openServiceScope") { appId: String, token: String, visible: Boolean, grants: List<String> ->
      synchronized(lock) {
        // Taken under the same lock as OnDestroy, so no scope can open after closeOwner has run
        // for this owner.
        check(!destroyed) { "Native service scope owner is unavailable" }
        InHostServiceScopes.open(appId, token, visible, grants, serviceOwner)
      }
    }
    Function("setServiceScopeVisibility") { appId: String, token: String, visible: Boolean ->
      InHostServiceScopes.setVisible(appId, token, visible)
    }
    Function("closeServiceScope") { appId: String, token: String ->
      InHostServiceScopes.close(appId, token)
      // The scope is closed before fileService() is called, so after destroy the scope still
      // closes even though this line throws.
      fileService().closeScope(appId, token)
    }
    Function("deviceInfo") { appId: String, token: String ->
      authorize(appId, token, "device.info@1")
      MiniAppDeviceServices.info()
    }
    Function("deviceUUID") { appId: String, token: String ->
      authorize(appId, token, "device.uuid@1")
      MiniAppDeviceServices.createUUID()
    }
    Function("deviceClock") { appId: String, token: String ->
      authorize(appId, token, "device.clock@1")
      MiniAppDeviceServices.clock(checkNotNull(appContext.reactContext) { "React context unavailable" })
    }
    AsyncFunction("hapticImpact") { appId: String, token: String, style: String, promise: Promise ->
      authorize(appId, token, "haptics@1")
      haptics.perform(
        checkNotNull(appContext.reactContext) { "React context unavailable" },
        appContext.currentActivity,
        appId,
        token,
        style,
        promise,
      )
    }
    AsyncFunction("hapticSelection") { appId: String, token: String, promise: Promise ->
      authorize(appId, token, "haptics@1")
      haptics.perform(
        checkNotNull(appContext.reactContext) { "React context unavailable" },
        appContext.currentActivity,
        appId,
        token,
        null,
        promise,
      )
    }
    // The Expo promise is wrapped by Promise.result(), so the file service sees only
    // MiniAppFilesResult.
    AsyncFunction("filesDownload") { request: InHostDownloadRequest, promise: Promise ->
      fileService().download(
        request.appId,
        request.token,
        request.operationId,
        request.url,
        request.fileName,
        request.contentId,
        request.expectedBytes,
        request.md5,
        request.sourceJson,
        request.open,
        promise.result(),
      )
    }
    AsyncFunction("filesList") { appId: String, token: String, promise: Promise ->
      fileService().list(appId, token, promise.result())
    }
    AsyncFunction("filesOpen") { appId: String, token: String, downloadId: String, operationId: String, promise: Promise ->
      fileService().open(appId, token, downloadId, operationId, promise.result())
    }
    AsyncFunction("filesPrepareLocalFile") { appId: String, token: String, entry: Map<String, Any?>, promise: Promise ->
      fileService().prepareLocalFile(appId, token, entry, promise.result())
    }
    Function("filesCancel") { appId: String, token: String, operationId: String ->
      fileService().cancel(appId, token, operationId)
    }
    AsyncFunction("bundledArtifactDirectory") {
      bundledArtifacts.directory(checkNotNull(appContext.reactContext) { "React context unavailable" })
    }

    // Artifact calls take the application context held since OnCreate; calls that stage, lease or
    // launch also pass serviceOwner.
    AsyncFunction("configureArtifacts") { appId: String, generation: String ->
      MiniAppArtifactStore.configure(artifactContext(), appId, generation)
    }
    AsyncFunction("artifactState") { appId: String ->
      MiniAppArtifactStore.state(artifactContext(), appId)
    }
    AsyncFunction("shouldStageArtifact") {
      appId: String, artifactId: String, sha256: String, byteLength: Double,
      ->
      MiniAppArtifactStore.shouldStage(
        artifactContext(),
        appId,
        artifactId,
        sha256,
        byteLength,
      )
    }
    AsyncFunction("prepareArtifactStaging") { appId: String ->
      MiniAppArtifactStore.prepare(artifactContext(), appId, serviceOwner)
    }
    // Runs on the background coroutine scope, and expectedSize arrives as a JS number, hence
    // Double.
    AsyncFunction("verifyArchiveAndStageArtifact") {
      appId: String, version: String, expectedSize: Double, sha256: String,
      ->
      MiniAppArtifactStore.verifyAndStage(
        artifactContext(), appId, serviceOwner, version, expectedSize, sha256,
      )
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("verifyAndStageArtifact") { appId: String ->
      MiniAppArtifactStore.verifyAndStage(
        artifactContext(),
        appId,
        serviceOwner,
      )
    }
    // Same verification as verifyArchiveAndStageArtifact, but with override = true.
    AsyncFunction("verifyArchiveAndOverrideArtifact") {
      appId: String, version: String, expectedSize: Double, sha256: String,
      ->
      MiniAppArtifactStore.verifyAndStage(
        artifactContext(), appId, serviceOwner, version, expectedSize,
        sha256, override = true,
      )
    }.runOnQueue(appContext.backgroundCoroutineScope)

    AsyncFunction("verifyAndOverrideArtifact") { appId: String ->
      MiniAppArtifactStore.verifyAndStage(
        artifactContext(), appId, serviceOwner, override = true,
      )
    }
    AsyncFunction("selectOverrideArtifact") { appId: String, stagingToken: String ->
      MiniAppArtifactStore.selectOverride(artifactContext(), appId, stagingToken)
    }
    AsyncFunction("clearOverrideArtifact") { appId: String ->
      MiniAppArtifactStore.clearOverride(artifactContext(), appId)
    }
    AsyncFunction("discardStagedArtifact") { appId: String, stagingToken: String? ->
      MiniAppArtifactStore.discardStaged(artifactContext(), appId, stagingToken)
    }
    AsyncFunction("abortArtifactStaging") { appId: String, stagingToken: String ->
      MiniAppArtifactStore.abortStaging(
        artifactContext(),
        appId,
        stagingToken,
        serviceOwner,
      )
    }
    AsyncFunction("localArtifact") { appId: String, version: String ->
      MiniAppArtifactStore.getLocalArtifact(artifactContext(), appId, version, serviceOwner)
    }
    AsyncFunction("releaseLocalArtifact") { handle: String ->
      MiniAppArtifactStore.releaseLocalArtifact(artifactContext(), handle)
    }
    Function("beginArtifactLaunch") { appId: String, version: String ->
      MiniAppArtifactStore.beginArtifactLaunch(artifactContext(), appId, version, serviceOwner)
    }
    Function("cancelArtifactLaunch") { appId: String, launchToken: String ->
      MiniAppArtifactStore.cancelArtifactLaunch(
        artifactContext(),
        appId,
        launchToken,
        serviceOwner,
      )
    }
    Function("markArtifactHealthy") { appId: String, launchToken: String ->
      MiniAppArtifactStore.markArtifactHealthy(
        artifactContext(),
        appId,
        launchToken,
        serviceOwner,
      )
    }
    AsyncFunction("markArtifactFailed") { appId: String, historyToken: String ->
      MiniAppArtifactStore.markArtifactFailed(
        artifactContext(),
        appId,
        historyToken,
      )
    }
    // byteLength must be 12 to 33,554,432 bytes (32 MiB), and sha256 must be exactly 64 lowercase
    // hex digits, so uppercase hex is rejected.
    AsyncFunction("prepare") { uri: String, byteLength: Long, sha256: String, version: Int ->
      require(byteLength in 12L..33_554_432L && Regex("[0-9a-f]{64}").matches(sha256)) {
        "Invalid HBC length or SHA-256"
      }
      val parsed = URI(uri)
      require(
        parsed.scheme == "file" &&
          parsed.rawAuthority.isNullOrEmpty() &&
          parsed.query == null &&
          parsed.fragment == null,
      ) { "A local artifact file URL is required" }
      // canonicalFile resolves ".." and symlinks, so the containment check below compares real
      // locations.
      val path = File(parsed).canonicalFile
      val owner =
        File(
          (
            appContext.reactContext
              ?: throw CodedException("NATIVE_LOADER_UNAVAILABLE", "Native bytecode loader is unavailable", null)
          ).applicationInfo.dataDir,
        ).canonicalFile
      // Appending the separator stops a sibling such as "/data/app2/x" from matching the owner
      // "/data/app".
      require(path.path.startsWith(owner.path + File.separator)) {
        "HBC must be inside application private storage"
      }
      // Reserve a slot in the prepared-bytecode budget; it is given back if preparation fails.
      synchronized(lock) {
        if (destroyed) {
          throw CodedException("NATIVE_LOADER_UNAVAILABLE", "Native bytecode loader is unavailable", null)
        }
        // At most 32 handles and 64 MiB in total. For example, with 60 MiB reserved, a 5 MiB
        // prepare fails because 65 MiB exceeds 64 MiB. Reserving before the native call keeps
        // concurrent prepares from overshooting.
        if (reservedHandles >= 32 || reservedBytes + byteLength > 64 * 1024 * 1024) {
          throw CodedException("NATIVE_LOADER_BUSY", "Native prepared bytecode budget is full", null)
        }
        reservedHandles += 1
        reservedBytes += byteLength
      }
      // Declared outside try so the catch can release a native handle created before a later step
      // failed.
      var pointer = 0L
      try {
        pointer = prepareNative(
          owner.path,
          path.path.substring(owner.path.length + 1),
          byteLength,
          sha256,
          version,
        )
        check(pointer != 0L) { "Native HBC preparation returned no handle" }
        val id = UUID.randomUUID().toString()
        synchronized(lock) {
          // OnDestroy may have run during the native call; the throw then reaches the catch, which
          // releases the pointer and returns this reservation.
          if (destroyed) {
            throw CodedException("NATIVE_LOADER_UNAVAILABLE", "Native bytecode loader is unavailable", null)
          }
          prepared[id] = Prepared(pointer, byteLength)
        }
        id
      } catch (error: Throwable) {
        if (pointer != 0L) releaseNative(pointer)
        synchronized(lock) {
          reservedHandles -= 1
          reservedBytes -= byteLength
        }
        throw error
      }
    }
    Function("evaluate") { handle: String, sourceURL: String ->
      require(sourceURL.startsWith("miniapp://") && sourceURL.length <= 2048 && sourceURL.all { it >= ' ' && it != '\u007f' }) { "An artifact miniapp:// source URL is required" }
      val binary = synchronized(lock) {
        // The handle is removed and its budget returned before evaluating, so a handle runs at
        // most once, and a second evaluate with it throws.
        prepared.remove(handle)?.also {
          reservedHandles -= 1
          reservedBytes -= it.byteLength
        } ?: throw IllegalStateException("Unknown prepared HBC handle")
      }
      try {
        // A missing React context or JS context holder yields 0, which the check turns into an
        // error.
        val runtime = appContext.runtime.reactContext?.javaScriptContextHolder?.get() ?: 0L
        check(runtime != 0L) { "Host Runtime unavailable" }
        evaluateNative(binary.pointer, runtime, sourceURL)
      } finally {
        // Runs whether evaluation succeeds or throws; the entry has already left the map, so no
        // other path releases this pointer.
        releaseNative(binary.pointer)
      }
    }
    Function("release") { handle: String ->
      synchronized(lock) {
        // An unknown or already used handle is ignored; a known one frees its budget and native
        // memory while the lock is held.
        prepared.remove(handle)?.let {
          reservedHandles -= 1
          reservedBytes -= it.byteLength
          releaseNative(it.pointer)
        }
      }
    }
    // Sets destroyed, closes this owner's scopes, frees every prepared handle and detaches the
    // services while holding the lock, then invalidates them outside it.
    OnDestroy {
      val cleanup = synchronized(lock) {
        destroyed = true
        InHostServiceScopes.closeOwner(serviceOwner)
        // Subtracts only the map's entries; reservations held by in-flight prepares are returned
        // by their own catch path.
        reservedHandles -= prepared.size
        reservedBytes -= prepared.values.sumOf { it.byteLength }
        prepared.values.forEach { releaseNative(it.pointer) }
        prepared.clear()
        Pair(files, artifactContext).also {
          files = null
          artifactContext = null
        }
      }
      // Fields are already null, so new file calls fail in fileService() while this invalidation
      // runs.
      cleanup.first?.invalidate()
      bundledArtifacts.invalidate()
      // A failure releasing the leased artifacts is discarded, so the rest of teardown is not
      // interrupted.
      cleanup.second?.let { runCatching { MiniAppArtifactStore.releaseLocalArtifacts(it, serviceOwner) } }
    }
  }

  /**
   * Tells a closed or stale scope (SESSION_CLOSED) apart from a live scope that lacks the
   * capability (CAPABILITY_NOT_GRANTED).
   */
  private fun authorize(appId: String, token: String, capability: String) {
    if (!InHostServiceScopes.isCurrent(appId, token)) {
      throw CodedException("SESSION_CLOSED", "Mini-app route lease is closed", null)
    }
    if (!InHostServiceScopes.authorize(appId, token, capability)) {
      throw CodedException("CAPABILITY_NOT_GRANTED", "Capability is not granted: $capability", null)
    }
  }

  /**
   * Throws IllegalStateException both before OnCreate and after OnDestroy.
   */
  private fun fileService(): InHostFilesService {
    synchronized(lock) {
      check(!destroyed) { "Native file service is unavailable" }
      return checkNotNull(files) { "Native file service is unavailable" }
    }
  }

  private fun artifactContext(): Context {
    synchronized(lock) {
      check(!destroyed) { "Native artifact store owner is unavailable" }
      return checkNotNull(artifactContext) { "Native artifact store is unavailable" }
    }
  }

  /**
   * Adapts the Expo promise for the file service; reject drops the cause and passes only code and
   * message to JS.
   */
  private fun Promise.result() =
    object : MiniAppFilesResult {
      override fun resolve(value: Any?) = this@result.resolve(value)

      override fun reject(code: String, message: String, cause: Throwable?) = this@result.reject(code, message, null)
    }

  /**
   * Implemented in the torbetra_in_host native library; a nonzero result is a handle that must
   * later go to releaseNative exactly once.
   */
  private external fun prepareNative(
    root: String,
    relativePath: String,
    byteLength: Long,
    sha256: String,
    version: Int,
  ): Long

  private external fun evaluateNative(pointer: Long, runtime: Long, sourceURL: String)
  private external fun releaseNative(pointer: Long)

  companion object {
    // Loads the native library when the class is first initialized, before any external function
    // can be called.
    init { System.loadLibrary("torbetra_in_host") }
  }
}
