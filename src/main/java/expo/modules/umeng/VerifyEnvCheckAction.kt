/*
 * Starts an environment check on the verify helper and resolves false at once if there is no
 * helper or the call throws. Otherwise the promise waits in verifyEnvPromise for the token
 * listener.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class VerifyEnvCheckAction(
  private val module: UmengFullModule,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    val helper = module.verifyHelper
    if (helper == null) {
      promise.resolve(false)
      return
    }
    module.verifyEnvPromise = promise
    try {
      helper.checkEnvAvailable(2)
    } catch (_: Throwable) {
      module.verifyEnvPromise = null
      promise.resolve(false)
    }
  }
}
