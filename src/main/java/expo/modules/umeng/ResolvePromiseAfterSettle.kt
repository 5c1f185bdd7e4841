/*
 * Resolves the given promise with null when run, for delayed posting.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class ResolvePromiseAfterSettle(private val promise: Promise) : Runnable {
  override fun run() = promise.resolve(null)
}
