/*
 * Pairs a download identifier with the local file stored for it.
 */
package com.torbetra.container

import java.io.File

internal data class StoredDownload(
    val downloadId: String,
    val file: File,
)
