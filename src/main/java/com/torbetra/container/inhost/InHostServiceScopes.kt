/*
 * Keeps one lease per appId, binding a token, an owner, a set of granted capabilities and a
 * visibility flag. The other in-host services ask it whether a call's appId and token are current,
 * visible or granted a capability. Every method synchronizes on the object, which guards the plain
 * map. Opening again for the same appId replaces the earlier lease, so the old token stops
 * matching.
 */
package com.torbetra.container.inhost

internal object InHostServiceScopes {
  private val leases = mutableMapOf<String, Lease>()

  @Synchronized
  fun open(
    appId: String,
    token: String,
    visible: Boolean,
    capabilities: List<String>,
    owner: String,
  ) {
    leases[appId] = Lease(token, owner, capabilities.toSet(), visible)
  }

  @Synchronized
  fun setVisible(appId: String, token: String, visible: Boolean) {
    // A stale token is ignored, so a hidden or closed older session cannot change the newer
    // lease's visibility.
    leases[appId]?.takeIf { it.token == token }?.visible = visible
  }

  @Synchronized
  fun close(appId: String, token: String) {
    // A stale token cannot remove a lease opened later for the same appId.
    if (leases[appId]?.token == token) leases.remove(appId)
  }

  @Synchronized
  fun closeOwner(owner: String) {
    // Removes every lease of that owner whatever its token.
    leases.entries.removeAll { it.value.owner == owner }
  }

  @Synchronized
  fun isCurrent(appId: String, token: String): Boolean = leases[appId]?.token == token

  @Synchronized
  fun isVisible(appId: String, token: String): Boolean =
    leases[appId]?.let { it.token == token && it.visible } == true

  @Synchronized
  fun authorize(appId: String, token: String, capability: String): Boolean {
    val lease = leases[appId]
    return lease != null && lease.token == token && capability in lease.capabilities
  }

  private data class Lease(
    val token: String,
    val owner: String,
    val capabilities: Set<String>,
    var visible: Boolean,
  )
}
