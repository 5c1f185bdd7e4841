/*
 * Describes one download request: source URL, file name, expected size and MD5.
 */
package com.torbetra.container

internal data class DownloadInput(
    val url: String,
    val fileName: String,
    val contentId: String,
    val expectedBytes: Long,
    val md5: String,
    val sourceJson: String = ""
)
