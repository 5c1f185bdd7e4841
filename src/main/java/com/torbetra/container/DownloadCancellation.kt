package com.torbetra.container

/**
 * Why a download was stopped: the code and message its promise is rejected with.
 */
internal data class DownloadCancellation(
    val code: String,
    val message: String
)
