/*
 * Downloads files over HTTPS into per-app private storage, keeps a small metadata record beside
 * each one, lists and reopens stored files, and builds URIs that point a bundled file viewer at a
 * local file. Each promise-based entry point first authorizes a capability and requires the
 * granted generation token to equal the caller's, then hands work to a thread pool. Downloads are
 * tracked in two maps, by operation id and by app-plus-content key, and a per-operation finished
 * flag lets only the first resolve or reject reach the promise. Pending opens live in their own
 * map and are settled under their own monitor. After invalidate, every later session check fails
 * and the pool refuses new work.
 */
package com.torbetra.container

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The constructor takes four callbacks. authorizeCapability receives app id, generation token and
 * capability name. isCurrent is combined with the invalidated flag for every session check.
 * onProgress receives progress maps on worker threads.
 */
internal class MiniAppFilesService(
    private val context: Context,
    private val authorizeCapability: (String, String, String) -> CapabilityAuthorization,
    private val isCurrent: (String, String) -> Boolean,
    private val onProgress: (Map<String, Any?>) -> Unit
) {
    /**
     * Each download holds one pool thread for its whole blocking transfer. After shutdownNow in
     * invalidate, execute throws RejectedExecutionException, which callers turn into
     * SESSION_CLOSED.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Once set, it is never cleared, so authorize and every session check fail from then on.
     */
    private val invalidated = AtomicBoolean(false)
    /**
     * Maps operation id to its download. Entries leave through removeOperation when the operation
     * finishes, or through clear in invalidate.
     */
    private val operations = ConcurrentHashMap<String, DownloadOperation>()
    /**
     * Maps "appId NUL contentId" to the owning operation id, so one app cannot run two downloads
     * of the same content at once.
     */
    private val activeContent = ConcurrentHashMap<String, String>()
    /**
     * Maps operation id to an open of a stored file. This is a separate namespace from operations,
     * so the same id may appear in both maps.
     */
    private val pendingOpens = ConcurrentHashMap<String, PendingFileOpen>()

    /**
     * On success the promise resolves with null, through finishResolved with no result.
     */
    fun download(
        appId: String,
        generationToken: String,
        operationId: String,
        url: String,
        fileName: String,
        contentId: String,
        expectedBytes: Double,
        md5: String,
        sourceJson: String,
        promise: MiniAppFilesResult
    ) {
        startDownload(
            appId,
            generationToken,
            operationId,
            url,
            fileName,
            contentId,
            expectedBytes,
            md5,
            sourceJson,
            false,
            promise
        )
    }

    /**
     * On success the promise resolves with a map of fileName and viewer uri, built in openFile.
     */
    fun downloadAndOpen(
        appId: String,
        generationToken: String,
        operationId: String,
        url: String,
        fileName: String,
        contentId: String,
        expectedBytes: Double,
        md5: String,
        sourceJson: String,
        promise: MiniAppFilesResult
    ) {
        startDownload(
            appId,
            generationToken,
            operationId,
            url,
            fileName,
            contentId,
            expectedBytes,
            md5,
            sourceJson,
            true,
            promise
        )
    }

    /**
     * Checks run in a fixed order before any state is touched: capability and token, argument
     * shape, then source record. Only then is the operation registered and queued.
     */
    private fun startDownload(
        appId: String,
        generationToken: String,
        operationId: String,
        url: String,
        fileName: String,
        contentId: String,
        expectedBytes: Double,
        md5: String,
        sourceJson: String,
        openAfterDownload: Boolean,
        promise: MiniAppFilesResult
    ) {
        val authorizedToken =
            authorize(appId, generationToken, FILE_CAPABILITY, promise) ?: return
        // The authorizer may grant for a different, newer token. A mismatch means the caller's
        // session is stale, so the call is refused.
        if (authorizedToken != generationToken) {
            promise.reject(
                "SESSION_CLOSED",
                "Mini-app Session changed before file download"
            )
            return
        }
        val input = validateInput(
            operationId,
            url,
            fileName,
            contentId,
            expectedBytes,
            md5,
            openAfterDownload
        ) ?: run {
            promise.reject("INVALID_ARGUMENT", "File download input is invalid")
            return
        }
        // An empty sourceJson means no source record is stored. Any other value must pass the same
        // check used when the record is read back.
        if (sourceJson.isNotEmpty() && !validDownloadSource(sourceJson)) {
            promise.reject("INVALID_ARGUMENT", "Download source is invalid")
            return
        }
        val contentKey = "$appId\u0000${input.contentId}"
        val operation = DownloadOperation(
            appId,
            generationToken,
            operationId,
            contentKey,
            input.copy(sourceJson = sourceJson),
            openAfterDownload,
            promise
        )
        // The operation id is claimed first. If the content key is then taken, only this
        // operation's own id entry is rolled back, because remove(key, value) leaves any other
        // operation's entry alone.
        if (operations.putIfAbsent(operationId, operation) != null) {
            promise.reject("OPERATION_BUSY", "File operation identifier is already active")
            return
        }
        if (activeContent.putIfAbsent(contentKey, operationId) != null) {
            operations.remove(operationId, operation)
            promise.reject("OPERATION_BUSY", "The same file is already downloading")
            return
        }
        try {
            executor.execute { runOperation(operation) }
        } catch (error: RejectedExecutionException) {
            // finishRejected also releases both map entries claimed just above.
            finishRejected(
                operation,
                "SESSION_CLOSED",
                "Mini-app file service was closed",
                error
            )
        }
    }

    /**
     * The same id may name a pending open and a download, so both are tried. A pending open is
     * rejected only if this call removes it under its monitor, which keeps it from being settled
     * twice.
     */
    fun cancel(appId: String, generationToken: String, operationId: String) {
        pendingOpens[operationId]?.let { open ->
            if (open.appId == appId && open.generationToken == generationToken) {
                synchronized(open) {
                    if (pendingOpens.remove(operationId, open)) {
                        open.promise.reject(
                            "USER_CANCELLED",
                            "File preview was cancelled"
                        )
                    }
                }
            }
        }
        val operation = operations[operationId] ?: return
        if (operation.appId != appId || operation.generationToken != generationToken) return
        // The promise is rejected at once, without waiting for the worker. The worker later meets
        // the recorded cancellation in ensureActive, and its own finishRejected is ignored because
        // finished is already set.
        operation.cancel("USER_CANCELLED", "File download was cancelled")
        finishRejected(operation, "USER_CANCELLED", "File download was cancelled", null)
    }

    /**
     * Resolves with a list of maps, newest first, each holding downloadId, fileName, modifiedAtMs,
     * sizeBytes and sourceJson. Numbers are given as Double.
     */
    fun listDownloadedFiles(
        appId: String,
        generationToken: String,
        promise: MiniAppFilesResult
    ) {
        val authorizedToken =
            authorize(appId, generationToken, DOWNLOAD_LIBRARY_CAPABILITY, promise) ?: return
        if (authorizedToken != generationToken) {
            promise.reject(
                "SESSION_CLOSED",
                "Mini-app Session changed before listing downloaded files"
            )
            return
        }
        execute(promise) {
            try {
                // The session is checked before and after the directory scan, so a scope closed
                // during the scan rejects instead of resolving.
                ensureSession(appId, generationToken)
                val downloads = storedDownloads(appId)
                ensureSession(appId, generationToken)
                promise.resolve(downloads.map { download ->
                    mapOf(
                        "downloadId" to download.downloadId,
                        "fileName" to download.file.name,
                        "modifiedAtMs" to download.file.lastModified().coerceAtLeast(0L)
                            .toDouble(),
                        "sizeBytes" to download.file.length().coerceAtLeast(0L).toDouble(),
                        "sourceJson" to readDownloadSource(download.file)
                    )
                })
            } catch (error: MiniAppFileException) {
                // storedDownloads throws a MiniAppFileException when the library holds too many
                // files, so that code reaches the caller.
                promise.reject(
                    error.code,
                    error.message ?: "Unable to list downloaded files",
                    error
                )
            } catch (error: Throwable) {
                promise.reject("NATIVE_FAILURE", "Unable to list downloaded files", error)
            }
        }
    }

    /**
     * Looks up a stored file by the downloadId reported from listDownloadedFiles, then resolves
     * with its name and viewer uri. Cancel, closeScope and invalidate can reject it while it is
     * pending.
     */
    fun openDownloadedFile(
        appId: String,
        generationToken: String,
        downloadId: String,
        operationId: String,
        promise: MiniAppFilesResult
    ) {
        val authorizedToken =
            authorize(appId, generationToken, DOWNLOAD_LIBRARY_CAPABILITY, promise) ?: return
        if (authorizedToken != generationToken) {
            promise.reject(
                "SESSION_CLOSED",
                "Mini-app Session changed before opening downloaded file"
            )
            return
        }
        // downloadId must be 64 lowercase hex characters, the form sha256 produces in
        // storedDownloads.
        if (
            !downloadId.matches(Regex("[a-f0-9]{64}")) ||
            !operationId.matches(Regex("[A-Za-z0-9._-]{1,200}"))
        ) {
            promise.reject("INVALID_ARGUMENT", "Downloaded file identity is invalid")
            return
        }
        // The open is registered before any work is queued, so cancel can find it at every later
        // step.
        val pendingOpen = PendingFileOpen(appId, generationToken, promise)
        if (pendingOpens.putIfAbsent(operationId, pendingOpen) != null) {
            promise.reject(
                "OPERATION_BUSY",
                "File preview identifier is already active"
            )
            return
        }
        // This wrapper goes to execute, so a rejection from a shut-down pool also clears the
        // pending entry. Other rejections go through rejectOpen directly.
        val pendingResult = object : MiniAppFilesResult {
            override fun resolve(value: Any?) = promise.resolve(value)

            override fun reject(code: String, message: String, cause: Throwable?) {
                synchronized(pendingOpen) {
                    if (pendingOpens.remove(operationId, pendingOpen)) {
                        promise.reject(code, message, cause)
                    }
                }
            }
        }
        execute(pendingResult) {
            try {
                // If the open was cancelled before the worker started, its promise is already
                // rejected and nothing is left to do.
                if (pendingOpens[operationId] !== pendingOpen) return@execute
                ensureSession(appId, generationToken)
                val download = storedDownloads(appId)
                    .firstOrNull { it.downloadId == downloadId }
                    ?: throw MiniAppFileException(
                        "INVALID_ARGUMENT",
                        "Downloaded file no longer exists"
                    )
                if (download.file.extension.lowercase(Locale.ROOT) !in SUPPORTED_PREVIEW_EXTENSIONS) {
                    throw MiniAppFileException(
                        "CAPABILITY_UNAVAILABLE",
                        "Downloaded file format cannot be previewed"
                    )
                }
                val fileName = download.file.name
                val uri = viewerEntryUri(download.file, fileName)
                ensureSession(appId, generationToken)
                // The result is delivered on the UI thread under the open's monitor. The identity
                // check there catches a cancel that arrived while the viewer assets were being
                // prepared.
                UiThreadUtil.runOnUiThread {
                    synchronized(pendingOpen) {
                        if (pendingOpens[operationId] !== pendingOpen) return@runOnUiThread
                        try {
                            ensureSession(appId, generationToken)
                            // Touching the modification time moves the file to the top of the
                            // listing, which is sorted newest first. It also makes the file the
                            // last one pruneCache deletes, since pruning removes the oldest first.
                            download.file.setLastModified(System.currentTimeMillis())
                            // The entry is removed inside the monitor before resolving, so a
                            // concurrent cancel finds nothing to reject.
                            pendingOpens.remove(operationId, pendingOpen)
                            promise.resolve(mapOf("fileName" to download.file.name, "uri" to uri))
                        } catch (error: MiniAppFileException) {
                            rejectOpen(
                                pendingOpen,
                                operationId,
                                promise,
                                error.code,
                                error.message ?: "Unable to open downloaded file",
                                error
                            )
                        } catch (error: Throwable) {
                            rejectOpen(
                                pendingOpen,
                                operationId,
                                promise,
                                "NATIVE_FAILURE",
                                "Unable to open downloaded file",
                                error
                            )
                        }
                    }
                }
            } catch (error: MiniAppFileException) {
                rejectOpen(
                    pendingOpen,
                    operationId,
                    promise,
                    error.code,
                    error.message ?: "Unable to open downloaded file",
                    error
                )
            } catch (error: Throwable) {
                rejectOpen(
                    pendingOpen,
                    operationId,
                    promise,
                    "NATIVE_FAILURE",
                    "Unable to open downloaded file",
                    error
                )
            }
        }
    }

    /**
     * Rejects only if this call is the one that removes the pending entry. Whichever of cancel,
     * scope close, invalidate or failure comes first settles the promise.
     */
    private fun rejectOpen(
        pendingOpen: PendingFileOpen,
        operationId: String,
        promise: MiniAppFilesResult,
        code: String,
        message: String,
        cause: Throwable?
    ) {
        synchronized(pendingOpen) {
            if (pendingOpens.remove(operationId, pendingOpen)) {
                promise.reject(code, message, cause)
            }
        }
    }

    /**
     * Settles everything owned by one app and generation token. filter copies matching entries
     * into a list first, so removing while iterating works on that snapshot.
     */
    fun closeScope(appId: String, generationToken: String) {
        pendingOpens.entries
            .filter { (_, open) ->
                open.appId == appId && open.generationToken == generationToken
            }
            .forEach { (operationId, open) ->
                synchronized(open) {
                    if (pendingOpens.remove(operationId, open)) {
                        open.promise.reject(
                            "SESSION_CLOSED",
                            "Mini-app scope closed during preview"
                        )
                    }
                }
            }
        // Each download is marked cancelled, so its worker stops at the next ensureActive. Its
        // promise is rejected now, not when the worker notices.
        operations.values
            .filter { it.appId == appId && it.generationToken == generationToken }
            .forEach { operation ->
                operation.cancel(
                    "SESSION_CLOSED",
                    "Mini-app scope closed during file operation"
                )
                finishRejected(
                    operation,
                    "SESSION_CLOSED",
                    "Mini-app scope closed during file operation",
                    null
                )
            }
    }

    /**
     * False once the service is invalidated, whatever the callback says.
     */
    private fun isSessionCurrent(appId: String, generationToken: String): Boolean {
        return !invalidated.get() && isCurrent(appId, generationToken)
    }

    /**
     * Runs work on the pool. If the pool has been shut down, the given promise is rejected with
     * SESSION_CLOSED instead.
     */
    private fun execute(promise: MiniAppFilesResult, operation: () -> Unit) {
        try {
            executor.execute(operation)
        } catch (error: RejectedExecutionException) {
            promise.reject(
                "SESSION_CLOSED",
                "Mini-app file service was closed",
                error
            )
        }
    }

    /**
     * Returns the token the authorizer granted, for the caller to compare with its own. A null
     * return means the promise has already been rejected.
     */
    private fun authorize(
        appId: String,
        generationToken: String,
        capability: String,
        promise: MiniAppFilesResult
    ): String? {
        if (invalidated.get()) {
            promise.reject("SESSION_CLOSED", "Mini-app file service was closed")
            return null
        }
        return when (val authorization = authorizeCapability(appId, generationToken, capability)) {
            is CapabilityAuthorization.Granted -> authorization.generationToken
            CapabilityAuthorization.NotGranted -> {
                promise.reject(
                    "CAPABILITY_NOT_GRANTED",
                    "Capability '$capability' was not declared by '$appId'"
                )
                null
            }
            CapabilityAuthorization.SessionClosed -> {
                promise.reject(
                    "SESSION_CLOSED",
                    "No active mini-app scope for file operation"
                )
                null
            }
        }
    }

    fun invalidate() {
        // Setting the flag first makes every worker's next session check fail.
        invalidated.set(true)
        pendingOpens.entries.forEach { (operationId, open) ->
            synchronized(open) {
                if (pendingOpens.remove(operationId, open)) {
                    open.promise.reject(
                        "SESSION_CLOSED",
                        "Mini-app Runtime closed during preview"
                    )
                }
            }
        }
        operations.values.forEach { operation ->
            operation.cancel(
                "SESSION_CLOSED",
                "Mini-app Runtime closed during file operation"
            )
            finishRejected(
                operation,
                "SESSION_CLOSED",
                "Mini-app Runtime closed during file operation",
                null
            )
        }
        // finishRejected already removed each entry. The clears also drop anything registered
        // while the loop ran.
        operations.clear()
        activeContent.clear()
        // shutdownNow interrupts running workers and makes later execute calls throw.
        executor.shutdownNow()
    }

    /**
     * Steps run as prepare directory, download to a hidden temporary file, validate, move it to a
     * unique final name, write the source record, prune, report, then resolve or open.
     * Cancellation and session state are rechecked between steps.
     */
    private fun runOperation(operation: DownloadOperation) {
        var temporary: File? = null
        // Once promoted, the temporary file has been moved to its final name and is kept.
        var promoted = false
        try {
            ensureActive(operation)
            val destinationDirectory = contentDirectoryFor(operation)
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!destinationDirectory.mkdirs() && !destinationDirectory.isDirectory) {
                throw MiniAppFileException("NATIVE_FAILURE", "Unable to prepare file storage")
            }
            // The temporary name starts with "." and ends with ".part", so storedDownloads and
            // pruneCache skip it while it is in progress.
            temporary = File.createTempFile(
                ".download-",
                ".part",
                destinationDirectory
            )
            download(operation, temporary)
            ensureActive(operation)
            // The file is validated before promotion, so a wrong size or checksum never gets a
            // visible name.
            validateDownloadedFile(temporary, operation.input)
            ensureActive(operation)
            val finalFile =
                promoteWithUniqueName(temporary, destinationDirectory, operation.input.fileName)
            promoted = true
            try {
                ensureActive(operation)
                writeDownloadSource(finalFile, operation.input.sourceJson)
            } catch (error: Throwable) {
                finalFile.delete()
                AtomicFile(downloadSourceFile(finalFile)).delete()
                throw error
            }
            finalFile.setLastModified(System.currentTimeMillis())
            // The app directory is the parent of the content directory, so pruning covers all of
            // this app's downloads while sparing the new file.
            pruneCache(destinationDirectory.parentFile, finalFile)
            // Reports the final length as both downloaded and total, so the last event shows
            // completion.
            emitProgress(operation, finalFile.length(), finalFile.length())
            ensureActive(operation)
            if (operation.openAfterDownload) {
                openFile(operation, finalFile)
            } else {
                finishResolved(operation)
            }
        } catch (error: MiniAppFileException) {
            finishRejected(operation, error.code, error.message ?: "File operation failed", error)
        } catch (error: Throwable) {
            // A recorded cancellation decides the code first, then a closed session. Any other
            // failure becomes NATIVE_FAILURE.
            val cancellation = operation.cancellation.get()
            val code = when {
                cancellation != null -> cancellation.code
                !isSessionCurrent(operation.appId, operation.generationToken) -> "SESSION_CLOSED"
                else -> "NATIVE_FAILURE"
            }
            val message = if (
                code == "USER_CANCELLED" ||
                code == "SESSION_CLOSED"
            ) {
                // Uses the cancellation's own message when there is one. A SESSION_CLOSED found
                // only through the session check falls back to the generic text.
                operation.cancellation.get()?.message ?: "File operation was cancelled"
            } else {
                "File operation failed"
            }
            finishRejected(operation, code, message, error)
        } finally {
            if (!promoted) temporary?.delete()
        }
    }

    /**
     * Streams the response into the temporary file. The connection is stored on the operation
     * while open and cleared in finally.
     */
    private fun download(operation: DownloadOperation, temporary: File) {
        var completed = false
        var connection: HttpURLConnection? = null
        try {
            val opened = openConnection(operation.input.url)
            connection = opened
            operation.connection = opened
            ensureActive(operation)
            // openConnection has already read the status, and HttpURLConnection returns that
            // cached value here.
            val status = opened.responseCode
            if (status !in 200..299) {
                throw MiniAppFileException(
                    "NATIVE_FAILURE",
                    "File download failed with HTTP $status"
                )
            }
            // contentLengthLong is -1 when the header is absent, so anything not positive becomes
            // 0, meaning unknown.
            val responseLength = opened.contentLengthLong.takeIf { it > 0L } ?: 0L
            // Progress total prefers the header length, then expectedBytes. For example, with no
            // header and expectedBytes 5000, total is 5000. When both are 0, total stays 0.
            val total = if (responseLength > 0L) responseLength else operation.input.expectedBytes
            temporary.outputStream().use { output ->
                opened.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloaded = 0L
                    var lastProgress = 0L
                    while (true) {
                        ensureActive(operation)
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Throttles progress to one event per 100 ms. lastProgress starts at 0, so
                        // the first chunk always emits.
                        if (now - lastProgress >= 100L) {
                            emitProgress(operation, downloaded, total)
                            lastProgress = now
                        }
                    }
                    // The length is compared only when the server declared one. Without a header,
                    // any length is accepted here and left to validateDownloadedFile.
                    if (responseLength > 0L && downloaded != responseLength) {
                        throw MiniAppFileException(
                            "NATIVE_FAILURE",
                            "Downloaded file size does not match HTTP response"
                        )
                    }
                    // Flushes the data to disk before the file is reported complete and moved.
                    output.fd.sync()
                    emitProgress(operation, downloaded, total)
                    completed = true
                }
            }
        } finally {
            operation.connection = null
            connection?.disconnect()
            if (!completed) temporary.delete()
        }
    }

    /**
     * Resolves the operation with the viewer uri for a file that is already kept. If the viewer
     * cannot be prepared, this method rejects itself and returns.
     */
    private fun openFile(operation: DownloadOperation, file: File) {
        ensureSession(operation)
        val filePreview = try {
            viewerEntryUri(file, operation.input.fileName)
        } catch (error: MiniAppFileException) {
            finishRejected(
                operation,
                error.code,
                error.message ?: "Unable to prepare File Viewer assets",
                error
            )
            return
        } catch (error: Throwable) {
            finishRejected(
                operation,
                "NATIVE_FAILURE",
                "Unable to prepare File Viewer assets",
                error
            )
            return
        }
        // Resolution is posted to the UI thread. The session is checked again there, because it
        // may have closed while the post waited.
        UiThreadUtil.runOnUiThread {
            try {
                ensureSession(operation)
                finishResolved(
                    operation,
                    mapOf(
                        "fileName" to operation.input.fileName,
                        "uri" to filePreview
                    )
                )
            } catch (error: MiniAppFileException) {
                finishRejected(
                    operation,
                    error.code,
                    error.message ?: "Unable to open file",
                    error
                )
            } catch (error: Throwable) {
                finishRejected(operation, "NATIVE_FAILURE", "Unable to open file", error)
            }
        }
    }

    /**
     * Accepts only a file URI with no authority that points at an existing file. Previewability is
     * judged from the given name's extension, not the file's own. Failures throw instead of
     * rejecting a promise, and no session is checked.
     */
    internal fun prepareHostPreview(uri: String, name: String): String {
        val parsed = Uri.parse(uri)
        if (parsed.scheme != "file" || !parsed.authority.isNullOrEmpty()) {
            throw IllegalArgumentException("Invalid local file URI")
        }
        val file = File(requireNotNull(parsed.path))
        if (!file.isFile || name.isBlank()) {
            throw IllegalArgumentException("Local file no longer exists")
        }
        if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) !in SUPPORTED_PREVIEW_EXTENSIONS) {
            throw IllegalArgumentException("File format cannot be previewed")
        }
        return viewerEntryUri(file, name)
    }

    /**
     * The sessionId is checked as a generation token. Returns the stored file's name paired with
     * its viewer uri.
     */
    internal fun prepareStoredPreview(
        appId: String,
        sessionId: String,
        downloadId: String
    ): Pair<String, String> {
        ensureSession(appId, sessionId)
        if (!downloadId.matches(Regex("[a-f0-9]{64}"))) {
            throw IllegalArgumentException("Invalid downloaded file identity")
        }
        val download = storedDownloads(appId).firstOrNull { it.downloadId == downloadId }
            ?: throw MiniAppFileException(
                "INVALID_ARGUMENT",
                "Downloaded file no longer exists"
            )
        if (download.file.extension.lowercase(Locale.ROOT) !in SUPPORTED_PREVIEW_EXTENSIONS) {
            throw IllegalArgumentException("File format cannot be previewed")
        }
        return download.file.name to viewerEntryUri(download.file, download.file.name)
    }

    /**
     * Builds a file URI to the viewer's index.html with query parameters file and name, which
     * appendQueryParameter encodes. For example, report.pdf gives
     * index.html?file=file%3A%2F%2F…&name=report.pdf.
     */
    private fun viewerEntryUri(file: File, fileName: String): String {
        val assetRoot = ensureFileViewerAssets()
        val entry = File(assetRoot, "index.html")
        if (!entry.isFile) {
            throw MiniAppFileException(
                "CAPABILITY_UNAVAILABLE",
                "File Viewer assets are unavailable"
            )
        }
        return Uri.fromFile(entry).buildUpon()
            .appendQueryParameter("file", Uri.fromFile(file).toString())
            .appendQueryParameter("name", fileName)
            .build()
            .toString()
    }

    /**
     * Copies the packaged viewer assets once into a versioned directory under filesDir. The
     * presence of both index.html and the json file means the copy is ready. The shared lock
     * serializes this with other storage changes.
     */
    private fun ensureFileViewerAssets(): File = synchronized(FILE_STORAGE_LOCK) {
        val cacheRoot = File(context.filesDir, "rn-miniapp-file-viewer")
        val version = FILE_VIEWER_ASSET_VERSION
        val active = File(cacheRoot, version)
        if (File(active, "index.html").isFile && File(active, "rn-miniapp-file-viewer.json").isFile) {
            return@synchronized active
        }
        val staged = File(cacheRoot, "$version.part")
        staged.deleteRecursively()
        // The active directory failed the completeness check above, so it is rebuilt from scratch.
        active.deleteRecursively()
        cacheRoot.mkdirs()
        try {
            copyPackagedAssetDirectory("rn-miniapp-file-viewer", staged)
            if (!File(staged, "index.html").isFile || !File(staged, "rn-miniapp-file-viewer.json").isFile) {
                throw IOException("Packaged File Viewer assets are incomplete")
            }
            // A staged copy is renamed into place so a partial copy never looks active. If the
            // rename fails, it is copied over instead.
            if (!staged.renameTo(active)) {
                staged.copyRecursively(active, overwrite = true)
                staged.deleteRecursively()
            }
            // Any other version directory, including stale staging folders, is removed.
            cacheRoot.listFiles()
                ?.filterNot { it.name == version }
                ?.forEach { it.deleteRecursively() }
        } catch (error: Throwable) {
            staged.deleteRecursively()
            // initCause keeps the original failure attached to the reported error.
            throw MiniAppFileException(
                "CAPABILITY_UNAVAILABLE",
                "Unable to prepare File Viewer assets"
            ).apply { initCause(error) }
        }
        active
    }

    @Throws(IOException::class)
    private fun copyPackagedAssetDirectory(assetPath: String, destination: File) {
        // AssetManager.list returns no children for a plain file, so an empty result is copied as
        // a file. Otherwise each child is copied recursively.
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            destination.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
            }
            return
        }
        destination.mkdirs()
        children.forEach { child ->
            copyPackagedAssetDirectory("$assetPath/$child", File(destination, child))
        }
    }

    /**
     * ensureSession throws when the session has closed, so a progress report also aborts the
     * download that made it. Total is clamped to zero or more.
     */
    private fun emitProgress(
        operation: DownloadOperation,
        downloaded: Long,
        total: Long
    ) {
        ensureSession(operation)
        onProgress(
            mapOf(
                "appId" to operation.appId,
                "generationToken" to operation.generationToken,
                "operationId" to operation.operationId,
                "bytesDownloaded" to downloaded.toDouble(),
                "totalBytes" to total.coerceAtLeast(0L).toDouble()
            )
        )
    }

    private fun finishResolved(operation: DownloadOperation, result: Any? = null) {
        // Only the first finish wins. Entries are removed before the promise is called, so a
        // callback can start a new operation with the same id or content.
        if (!operation.finished.compareAndSet(false, true)) return
        removeOperation(operation)
        operation.promise.resolve(result)
    }

    private fun finishRejected(
        operation: DownloadOperation,
        code: String,
        message: String,
        cause: Throwable?
    ) {
        if (!operation.finished.compareAndSet(false, true)) return
        removeOperation(operation)
        operation.promise.reject(code, message, cause)
    }

    /**
     * Conditional removes leave alone entries that now belong to another operation.
     */
    private fun removeOperation(operation: DownloadOperation) {
        operations.remove(operation.operationId, operation)
        activeContent.remove(operation.contentKey, operation.operationId)
    }

    /**
     * A recorded cancellation is turned into a MiniAppFileException carrying its code and message,
     * then the session is checked.
     */
    private fun ensureActive(operation: DownloadOperation) {
        operation.cancellation.get()?.let { cancellation ->
            throw MiniAppFileException(cancellation.code, cancellation.message)
        }
        ensureSession(operation)
    }

    private fun ensureSession(operation: DownloadOperation) {
        ensureSession(operation.appId, operation.generationToken)
    }

    private fun ensureSession(appId: String, generationToken: String) {
        if (!isSessionCurrent(appId, generationToken)) {
            throw MiniAppFileException(
                "SESSION_CLOSED",
                "Mini-app Session closed during file operation"
            )
        }
    }

    /**
     * Hashing the app id yields a fixed-length, separator-free directory name for any id.
     */
    private fun appDownloadDirectory(appId: String): File {
        return File(
            context.filesDir,
            "rn-miniapp-downloads/${sha256(appId)}"
        )
    }

    /**
     * Lists visible files under content directories named by 32 or 64 hex characters, matching
     * contentDirectoryFor. downloadId is sha256 of "dir NUL name", so it stays stable while names
     * do not change. Results are newest first, with ties ordered by id.
     */
    private fun storedDownloads(appId: String): List<StoredDownload> {
        val appDirectory = appDownloadDirectory(appId)
        if (!appDirectory.isDirectory) return emptyList()
        val acceptedIdentifier = Regex("(?:[A-Fa-f0-9]{32}|[A-Fa-f0-9]{64})")
        val downloads = mutableListOf<StoredDownload>()
        appDirectory
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && acceptedIdentifier.matches(it.name) }
            .forEach { contentDirectory ->
                contentDirectory
                    .listFiles()
                    .orEmpty()
                    .filter {
                        it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".part")
                    }
                    .forEach { file ->
                        if (downloads.size >= MAX_DOWNLOADED_FILES) {
                            throw MiniAppFileException(
                                "NATIVE_FAILURE",
                                "Downloaded file library is too large"
                            )
                        }
                        downloads.add(
                            StoredDownload(
                                sha256("${contentDirectory.name}\u0000${file.name}"),
                                file
                            )
                        )
                    }
            }
        return downloads.sortedWith(
            compareByDescending<StoredDownload> { it.file.lastModified() }
                .thenBy { it.downloadId }
        )
    }

    /**
     * Content with an md5 is stored in a directory named by that lowercase checksum. Otherwise the
     * directory is named by sha256 of contentId.
     */
    private fun contentDirectoryFor(operation: DownloadOperation): File {
        return File(
            appDownloadDirectory(operation.appId),
            operation.input.md5.ifEmpty { sha256(operation.input.contentId) }
        )
    }

    /**
     * Tries collision counts 0, 1, 2 and so on with miniAppDuplicateFileName until a name is free.
     * The lock keeps two workers from choosing the same name between the exists check and the
     * move.
     */
    private fun promoteWithUniqueName(
        source: File,
        directory: File,
        originalFileName: String
    ): File = synchronized(FILE_STORAGE_LOCK) {
        var collision = 0
        var destination =
            File(directory, miniAppDuplicateFileName(originalFileName, collision))
        while (destination.exists()) {
            collision += 1
            destination = File(directory, miniAppDuplicateFileName(originalFileName, collision))
        }
        promote(source, destination)
        destination
    }

    /**
     * expectedBytes of 0 skips the size check, and an empty md5 skips the checksum. The digest is
     * lowercase hex, matching the lowercased md5 from validateInput.
     */
    private fun validateDownloadedFile(file: File, input: DownloadInput) {
        if (!file.isFile) {
            throw MiniAppFileException("NATIVE_FAILURE", "Downloaded file is missing")
        }
        if (input.expectedBytes > 0L && file.length() != input.expectedBytes) {
            file.delete()
            throw MiniAppFileException("NATIVE_FAILURE", "Downloaded file size does not match")
        }
        if (input.md5.isNotEmpty() && digest(file, "MD5") != input.md5) {
            file.delete()
            throw MiniAppFileException(
                "NATIVE_FAILURE",
                "Downloaded file checksum does not match"
            )
        }
    }

    /**
     * On API 26 and later the file is moved atomically. Earlier versions try a rename, then fall
     * back to copy and delete.
     */
    private fun promote(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            return
        }
        if (!source.renameTo(destination)) {
            source.copyTo(destination, overwrite = true)
            source.delete()
        }
    }

    /**
     * Totals every visible file in the app directory, then deletes the oldest files other than
     * current until the total is within the limit. Hidden source records are not counted. For
     * example, with a 100-byte limit and files of 50 (oldest), 40 and 30 (current): 120 becomes 70
     * after deleting the first, and pruning stops.
     */
    private fun pruneCache(appDirectory: File?, current: File) {
        if (appDirectory == null || !appDirectory.isDirectory) return
        val storedFiles = appDirectory
            .walkTopDown()
            .filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".part") }
            .toList()
        var totalBytes = storedFiles.sumOf { it.length() }
        val files = storedFiles
            .filter { it != current }
            .sortedBy { it.lastModified() }
        for (file in files) {
            if (totalBytes <= FILE_CACHE_LIMIT_BYTES) break
            val length = file.length()
            if (file.delete()) {
                totalBytes -= length
                AtomicFile(downloadSourceFile(file)).delete()
            }
            val directory = file.parentFile
            // A content directory left empty is removed too.
            if (directory?.list()?.isEmpty() == true) directory.delete()
        }
    }

    /**
     * The record sits beside its file and is named by a hash of the file name. The leading dot
     * hides it from listing and pruning.
     */
    private fun downloadSourceFile(file: File): File =
        File(file.parentFile, ".source-${sha256(file.name)}.json")

    /**
     * AtomicFile writes to a side file and commits on finishWrite, so a failed write leaves any
     * previous record intact.
     */
    private fun writeDownloadSource(file: File, sourceJson: String) {
        if (sourceJson.isEmpty()) return
        val stored = AtomicFile(downloadSourceFile(file))
        val output = stored.startWrite()
        try {
            output.write(sourceJson.toByteArray(Charsets.UTF_8))
            stored.finishWrite(output)
        } catch (error: Throwable) {
            stored.failWrite(output)
            throw error
        }
    }

    /**
     * Size is checked both from the channel and after reading. Anything oversized, unreadable or
     * invalid returns an empty string.
     */
    private fun readDownloadSource(file: File): String {
        return try {
            AtomicFile(downloadSourceFile(file)).openRead().use { input ->
                val size = input.channel.size()
                if (size > 32768L) {
                    return ""
                }
                val bytes = input.readBytes()
                if (bytes.size > 32768) {
                    return ""
                }
                val value = String(bytes, Charsets.UTF_8)
                if (validDownloadSource(value)) value else ""
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Follows redirects by hand so every hop is checked as HTTPS without user info. There is one
     * initial attempt plus up to MAX_REDIRECTS redirects, and a redirect on the last attempt
     * throws.
     */
    @Throws(IOException::class)
    private fun openConnection(rawUrl: String): HttpURLConnection {
        var url = URL(rawUrl)
        repeat(MAX_REDIRECTS + 1) { attempt ->
            if (url.protocol.lowercase(Locale.ROOT) != "https" || url.userInfo != null) {
                throw MiniAppFileException("INVALID_ARGUMENT", "File URL must remain HTTPS")
            }
            val connection = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 30_000
                readTimeout = 30_000
                requestMethod = "GET"
            }
            val status = try {
                connection.responseCode
            } catch (error: Throwable) {
                // The connection is not handed on yet, so it is released here.
                connection.disconnect()
                throw error
            }
            // Any status other than a redirect is returned, errors included. download checks for
            // 2xx itself.
            if (status !in setOf(301, 302, 303, 307, 308)) return connection
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank() || attempt == MAX_REDIRECTS) {
                throw MiniAppFileException("NATIVE_FAILURE", "File download redirect is invalid")
            }
            // A relative Location is resolved against the URL that returned it.
            url = URL(url, location)
        }
        throw MiniAppFileException("NATIVE_FAILURE", "Too many file download redirects")
    }

    companion object {
        /**
         * A source record must hold exactly two keys. url must be HTTPS with a host and no user
         * info, query or fragment, and at most 4096 characters. reference must match a short
         * identifier pattern. A missing key makes get throw, which is caught as false.
         */
        private fun validDownloadSource(value: String): Boolean {
            return try {
                if (value.toByteArray(Charsets.UTF_8).size > 32768) {
                    return false
                }
                val source = JSONObject(value)
                val url = source.get("url") as? String ?: return false
                val reference = source.get("reference") as? String ?: return false
                val parsed = URI(url)
                source.length() == 2 &&
                    url.length <= 4096 &&
                    parsed.scheme == "https" &&
                    !parsed.host.isNullOrBlank() &&
                    parsed.userInfo == null &&
                    parsed.rawQuery == null &&
                    parsed.rawFragment == null &&
                    reference.matches(Regex("[A-Za-z0-9:._-]{1,200}"))
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Returns null on any rejected field. The caller fills in sourceJson afterwards through
         * copy.
         */
        private fun validateInput(
            operationId: String,
            url: String,
            fileName: String,
            contentId: String,
            expectedBytes: Double,
            md5: String,
            openAfterDownload: Boolean
        ): DownloadInput? {
            val parsedUri = runCatching { URI(url) }.getOrNull() ?: return null
            if (parsedUri.scheme?.lowercase(Locale.ROOT) != "https" ||
                parsedUri.host.isNullOrBlank() ||
                parsedUri.userInfo != null
            ) return null
            if (!operationId.matches(Regex("[A-Za-z0-9._-]{1,200}"))) return null
            // Blank names, names over 255 characters, names starting with "." (which includes "."
            // and "..", and which listing and pruning skip as hidden records), path separators and
            // control characters are all refused, so the name cannot leave its directory.
            if (fileName.isBlank() || fileName.length > 255 || fileName.startsWith(".")) return null
            if (fileName.any { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7f }) return null
            // A name without a dot yields an empty extension.
            val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // Presentations may be downloaded but not opened after download.
            if (
                extension !in SUPPORTED_PREVIEW_EXTENSIONS &&
                (openAfterDownload || extension !in setOf("ppt", "pptx"))
            ) return null
            if (contentId.isBlank() || contentId.length > 200 || contentId.any {
                    it.code < 0x20 || it.code == 0x7f
                }
            ) return null
            // expectedBytes arrives as a Double and must be finite, non-negative and whole. For
            // example, 1024.0 becomes 1024, while 10.5 is rejected.
            if (
                !expectedBytes.isFinite() ||
                expectedBytes < 0.0 ||
                expectedBytes > Long.MAX_VALUE.toDouble() ||
                expectedBytes % 1.0 != 0.0
            ) return null
            if (md5.isNotEmpty() && !md5.matches(Regex("[a-fA-F0-9]{32}"))) return null
            return DownloadInput(
                url,
                fileName,
                contentId,
                expectedBytes.toLong(),
                md5.lowercase(Locale.ROOT)
            )
        }

        /**
         * Returns 64 lowercase hex characters. It is used for directory names, downloadIds and
         * record names.
         */
        internal fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Streams the file through the digest in buffer-sized chunks, so the whole file is never
         * held in memory.
         */
        private fun digest(file: File, algorithm: String): String {
            val digest = MessageDigest.getInstance(algorithm)
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
