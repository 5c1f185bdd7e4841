/*
 * Wraps a MiniAppFilesService engine so that downloads, listing, opening and local previews go
 * ahead only while the mini-app's appId and token lease in InHostServiceScopes is current. Each
 * public call can check the lease first, and it also requires visibility for anything that opens
 * or previews. It then gives the engine a wrapped result that checks the lease again before
 * resolving. Local previews run on a private thread pool and check the lease and capabilities
 * again before, after and on failure of the work. invalidate() marks the service closed, so
 * results that arrive later are rejected as SESSION_CLOSED.
 */
package com.torbetra.container.inhost

import android.content.Context
import com.torbetra.container.CapabilityAuthorization
import com.torbetra.container.MiniAppFilesResult
import com.torbetra.container.MiniAppFilesService
import java.io.File
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class InHostFilesService(
  private val context: Context,
  onProgress: (Map<String, Any?>) -> Unit,
) {
  /**
   * Set once by invalidate() and read by check(), so every later check fails even if the lease is
   * still current.
   */
  private val closed = AtomicBoolean(false)
  /**
   * Only prepareLocalFile uses this pool; after shutdownNow, execute throws
   * RejectedExecutionException, which becomes a SESSION_CLOSED rejection.
   */
  private val previewExecutor = Executors.newCachedThreadPool()
  private val engine =
    MiniAppFilesService(
      context = context,
      authorizeCapability = { appId, token, capability ->
        when {
          // Order matters: a stale token reports SessionClosed before capabilities are looked at;
          // only a current lease can report NotGranted, and Granted carries the caller's token.
          !InHostServiceScopes.isCurrent(appId, token) -> CapabilityAuthorization.SessionClosed
          !InHostServiceScopes.authorize(appId, token, capability) ->
            CapabilityAuthorization.NotGranted
          else -> CapabilityAuthorization.Granted(token)
        }
      },
      isCurrent = InHostServiceScopes::isCurrent,
      onProgress = onProgress,
    )

  fun download(
    appId: String,
    token: String,
    operationId: String,
    url: String,
    fileName: String,
    contentId: String,
    expectedBytes: Double,
    md5: String,
    sourceJson: String,
    open: Boolean,
    result: MiniAppFilesResult,
  ) {
    // Opening after download also needs a visible mini-app; check() has already rejected the
    // result, so the call just returns.
    if (!check(appId, token, open, result)) {
      return
    }
    // The preview flag follows open, so a finished download that should open is dropped into a
    // rejection if the mini-app became hidden meanwhile.
    val checked = checkedResult(appId, token, open, result)
    if (open) {
      engine.downloadAndOpen(
        appId,
        token,
        operationId,
        url,
        fileName,
        contentId,
        expectedBytes,
        md5,
        sourceJson,
        checked,
      )
    } else {
      engine.download(
        appId,
        token,
        operationId,
        url,
        fileName,
        contentId,
        expectedBytes,
        md5,
        sourceJson,
        checked,
      )
    }
  }

  fun list(appId: String, token: String, result: MiniAppFilesResult) {
    // No upfront check here; visibility is not required, and only the wrapped result gates
    // delivery on the lease.
    engine.listDownloadedFiles(appId, token, checkedResult(appId, token, false, result))
  }

  fun open(
    appId: String,
    token: String,
    downloadId: String,
    operationId: String,
    result: MiniAppFilesResult,
  ) {
    if (!check(appId, token, true, result)) {
      return
    }
    engine.openDownloadedFile(
      appId,
      token,
      downloadId,
      operationId,
      checkedResult(appId, token, true, result),
    )
  }

  fun prepareLocalFile(
    appId: String,
    token: String,
    file: Map<String, Any?>,
    result: MiniAppFilesResult,
  ) {
    // Only a String downloadId marks a stored file, which adds the files.download-library@1
    // requirement in checkLocalPreview.
    val storedFile = file["downloadId"] is String
    if (!checkLocalPreview(appId, token, storedFile, result)) {
      return
    }
    try {
      previewExecutor.execute {
        try {
          // Authorization and visibility may change before this work runs, so recheck the lease.
          if (!checkLocalPreview(appId, token, storedFile, result)) {
            return@execute
          }
          val downloadId = file["downloadId"] as? String
          val prepared =
            if (downloadId != null && file.size == 1) {
              engine.prepareStoredPreview(appId, token, downloadId)
            } else {
              val uriText = checkNotNull(file["uri"] as? String) { "Missing local file URI" }
              val fileName =
                checkNotNull(file["fileName"] as? String) { "Missing local file name" }
              require(file.size == 2) { "Invalid local file descriptor" }
              val source = URI(uriText)
              // Only plain file: URIs with no authority, query or fragment pass; a failed require
              // lands in the INVALID_ARGUMENT handler below.
              require(
                source.scheme == "file" &&
                  source.rawAuthority.isNullOrEmpty() &&
                  source.rawQuery == null &&
                  source.rawFragment == null
              )
              // Canonical paths resolve "..", so "<filesDir>/../x" is compared by its real
              // location. The appended separator keeps a sibling directory such as "<filesDir>2"
              // from passing the prefix test. Only the host's files and cache folders are open,
              // not its databases or preferences, nor the rn-miniapp-* stores that hold each
              // mini-app's downloads and artifacts.
              val sourceFile = File(source).canonicalFile
              val allowedRoots = listOf(context.filesDir, context.cacheDir).map { it.canonicalFile }
              require(
                sourceFile.isFile &&
                  allowedRoots.any {
                    // Example: "<filesDir>/docs/a.pdf" is relative "docs/a.pdf" and passes.
                    // "<cacheDir>/rn-miniapp-x/a.pdf" starts with the excluded prefix and fails.
                    // Only the first path segment under the root is tested.
                    sourceFile.path.startsWith(it.path + File.separator) &&
                      !sourceFile.toRelativeString(it).startsWith("rn-miniapp-")
                  }
              ) {
                "Local file is outside the host's files and cache folders"
              }
              // The caller's fileName is returned unchanged, paired with the URI the engine
              // produces from the canonical file.
              fileName to engine.prepareHostPreview(sourceFile.toURI().toString(), fileName)
            }
          // The lease or its grants may have ended during the engine work; checkLocalPreview
          // rejects the result itself in that case.
          if (!checkLocalPreview(appId, token, storedFile, result)) {
            return@execute
          }
          result.resolve(mapOf("fileName" to prepared.first, "uri" to prepared.second))
        } catch (error: Throwable) {
          // A missing key, a failed require or an engine exception is reported only if the lease
          // still holds; otherwise checkLocalPreview has already rejected.
          if (checkLocalPreview(appId, token, storedFile, result)) {
            result.reject(
              "INVALID_ARGUMENT",
              "Local file is missing, outside app storage, or unsupported",
              error,
            )
          }
        }
      }
    } catch (error: RejectedExecutionException) {
      result.reject("SESSION_CLOSED", "Mini-app file service was closed", error)
    }
  }

  /**
   * Requires a current, visible lease plus host.file-library@1, and for stored files also
   * files.download-library@1. It rejects the result with the first capability that is missing.
   */
  private fun checkLocalPreview(
    appId: String,
    token: String,
    storedFile: Boolean,
    result: MiniAppFilesResult,
  ): Boolean {
    if (!check(appId, token, true, result)) {
      return false
    }
    val capabilities =
      if (storedFile) listOf("host.file-library@1", "files.download-library@1")
      else listOf("host.file-library@1")
    capabilities.forEach { capability ->
      if (!InHostServiceScopes.authorize(appId, token, capability)) {
        result.reject("CAPABILITY_NOT_GRANTED", "Capability is not granted: $capability")
        return false
      }
    }
    return true
  }

  fun cancel(appId: String, token: String, operationId: String) {
    engine.cancel(appId, token, operationId)
  }

  fun closeScope(appId: String, token: String) {
    engine.closeScope(appId, token)
  }

  /**
   * The flag is set before shutdownNow so that previews already running, which are interrupted,
   * see the closed state in their next check.
   */
  fun invalidate() {
    closed.set(true)
    engine.invalidate()
    previewExecutor.shutdownNow()
  }

  private fun check(
    appId: String,
    token: String,
    visible: Boolean,
    result: MiniAppFilesResult,
  ): Boolean {
    // Checking the closed flag first means that after invalidate() a call is rejected even when
    // its token still matches.
    if (closed.get() || !InHostServiceScopes.isCurrent(appId, token)) {
      result.reject("SESSION_CLOSED", "Mini-app route lease is closed")
      return false
    }
    if (visible && !InHostServiceScopes.isVisible(appId, token)) {
      result.reject("CAPABILITY_UNAVAILABLE", "File preview requires a visible mini-app")
      return false
    }
    return true
  }

  /**
   * Only resolve is gated: a resolve for a stale or hidden lease becomes a rejection, while engine
   * rejections pass straight through.
   */
  private fun checkedResult(
    appId: String,
    token: String,
    preview: Boolean,
    result: MiniAppFilesResult,
  ): MiniAppFilesResult =
    object : MiniAppFilesResult {
      override fun resolve(value: Any?) {
        if (check(appId, token, preview, result)) {
          result.resolve(value)
        }
      }

      override fun reject(code: String, message: String, cause: Throwable?) {
        result.reject(code, message, cause)
      }
    }
}
