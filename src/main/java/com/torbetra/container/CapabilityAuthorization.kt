/*
 * Capability check outcome: granted with a generation token, not granted, or session closed.
 */
package com.torbetra.container

internal sealed interface CapabilityAuthorization {
    data class Granted(val generationToken: String) : CapabilityAuthorization
    data object NotGranted : CapabilityAuthorization
    data object SessionClosed : CapabilityAuthorization
}
