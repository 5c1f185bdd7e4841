/*
 * Tracks one in-flight download so another thread can cancel it. The connection field is volatile,
 * and atomics record whether the operation finished and why it was cancelled.
 */
package com.torbetra.container

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class DownloadOperation(
    val appId: String,
    val generationToken: String,
    val operationId: String,
    val contentKey: String,
    val input: DownloadInput,
    val openAfterDownload: Boolean,
    val promise: MiniAppFilesResult
) {
    @Volatile
    var connection: HttpURLConnection? = null
    val finished = AtomicBoolean(false)
    val cancellation = AtomicReference<DownloadCancellation?>(null)

    fun cancel(code: String, message: String) {
        // Only the first cancellation reason is kept.
        cancellation.compareAndSet(null, DownloadCancellation(code, message))
        // Disconnecting interrupts a transfer that is already running. When no connection has been
        // set yet, only the recorded reason takes effect.
        connection?.disconnect()
    }
}
