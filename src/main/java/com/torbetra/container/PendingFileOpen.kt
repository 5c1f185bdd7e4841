/*
 * Links a pending file-open request to its app, generation token and result callback.
 */
package com.torbetra.container

internal class PendingFileOpen(
    val appId: String,
    val generationToken: String,
    val promise: MiniAppFilesResult
)
