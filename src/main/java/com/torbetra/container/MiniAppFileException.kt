package com.torbetra.container

/**
 * A file operation failure that crosses to JS with its own error code.
 */
internal class MiniAppFileException(
    val code: String,
    message: String
) : Exception(message)
