/*
 * Holds shared file limits, a storage lock and capability names, plus helpers that build file
 * names capped at 255 UTF-8 bytes. miniAppDuplicateFileName splits off the extension and adds a
 * numbered suffix. It then has miniAppTruncateUtf8 shorten the stem, which cuts only on code point
 * boundaries.
 */
package com.torbetra.container

internal val SUPPORTED_PREVIEW_EXTENSIONS = setOf(
    "pdf", "doc", "docx", "xls", "xlsx", "txt", "avif", "bmp", "gif",
    "heic", "heif", "ico", "jpeg", "jpg", "png", "svg", "tif", "tiff", "webp"
)

/**
 * 500 MiB.
 */
internal const val FILE_CACHE_LIMIT_BYTES = 500L * 1024L * 1024L

internal const val MAX_DOWNLOADED_FILES = 10_000

internal val FILE_STORAGE_LOCK = Any()

internal const val FILE_VIEWER_ASSET_VERSION = "2.3.0-viewer.42"

internal const val MAX_REDIRECTS = 5

internal const val FILE_CAPABILITY = "files.download@1"

internal const val DOWNLOAD_LIBRARY_CAPABILITY = "files.download-library@1"

fun miniAppDuplicateFileName(originalFileName: String, duplicateIndex: Int): String {
    require(duplicateIndex >= 0)
    // A dot at index 0, or no dot at all, means there is no extension, so ".bashrc" is kept whole
    // as the stem.
    val extensionStart = originalFileName.lastIndexOf('.').takeIf { it > 0 } ?: originalFileName.length
    val extension = originalFileName.substring(extensionStart)
    val suffix = if (duplicateIndex == 0) "" else " ($duplicateIndex)"
    // Example: "report.pdf" with index 2 reserves 4 bytes for ".pdf" plus 4 for " (2)", which
    // leaves the stem up to 247 bytes.
    val reservedBytes = extension.toByteArray(Charsets.UTF_8).size + suffix.toByteArray(Charsets.UTF_8).size
    val stem = miniAppTruncateUtf8(
        originalFileName.substring(0, extensionStart),
        (255 - reservedBytes).coerceAtLeast(0)
    )
    return "$stem$suffix$extension"
}

fun miniAppTruncateUtf8(value: String, maximumBytes: Int): String {
    if (maximumBytes <= 0) return ""
    if (value.toByteArray(Charsets.UTF_8).size <= maximumBytes) return value
    var usedBytes = 0
    val result = StringBuilder()
    var index = 0
    while (index < value.length) {
        // Stepping by charCount keeps surrogate pairs together, so truncation never splits a
        // character.
        val nextIndex = index + Character.charCount(value.codePointAt(index))
        val codePoint = value.substring(index, nextIndex)
        val size = codePoint.toByteArray(Charsets.UTF_8).size
        if (usedBytes + size > maximumBytes) break
        result.append(codePoint)
        usedBytes += size
        index = nextIndex
    }
    return result.toString()
}
