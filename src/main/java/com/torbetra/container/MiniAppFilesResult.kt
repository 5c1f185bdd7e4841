/*
 * Completes an asynchronous file request with either a value or an error code.
 */
package com.torbetra.container

internal interface MiniAppFilesResult {
    fun resolve(value: Any?)
    fun reject(code: String, message: String, cause: Throwable? = null)
}
