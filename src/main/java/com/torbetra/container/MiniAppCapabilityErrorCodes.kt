/*
 * Defines shared string error codes for mini-app capability failures, each equal to its own name.
 * They cover authorization and session state, user and permission outcomes, location, timeouts,
 * regions, busy operations, and native or argument errors.
 */
package com.torbetra.container

object MiniAppCapabilityErrorCodes {
    const val CAPABILITY_UNAVAILABLE = "CAPABILITY_UNAVAILABLE"
    const val CAPABILITY_NOT_GRANTED = "CAPABILITY_NOT_GRANTED"
    const val SESSION_CLOSED = "SESSION_CLOSED"
    const val USER_CANCELLED = "USER_CANCELLED"
    const val PERMISSION_DENIED = "PERMISSION_DENIED"
    const val LOCATION_DISABLED = "LOCATION_DISABLED"
    const val TIMEOUT = "TIMEOUT"
    const val REGION_NOT_SUPPORTED = "REGION_NOT_SUPPORTED"
    const val REGION_NOT_FOUND = "REGION_NOT_FOUND"
    const val OPERATION_BUSY = "OPERATION_BUSY"
    const val NATIVE_FAILURE = "NATIVE_FAILURE"
    const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
}
