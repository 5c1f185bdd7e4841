/*
 * Opens the verify login page to fetch a login token: it requires an initialized helper and a
 * current activity, applies the UI and custom navigation config, stores the promise for the token
 * result, then requests the token with the configured timeout.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class LoginTokenAction(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val config: Map<String, Any?>,
) : () -> Unit {
  override fun invoke() {
    val helper = module.verifyHelper
    if (helper == null) {
      // Every failure path here releases the cellular network before rejecting.
      module.releaseVerifyCellularNetwork()
      promise.reject("UMENG_VERIFY_NOT_INIT", "Call initVerify first", null)
      return
    }

    val activity = module.currentActivity
    if (activity == null) {
      module.releaseVerifyCellularNetwork()
      promise.reject("UMENG_VERIFY_NO_ACTIVITY", "No current activity", null)
      return
    }

    try {
      helper.setAuthUIConfig(module.buildVerifyUIConfig(config))
      helper.removeAuthRegisterViewConfig()
      helper.addAuthRegistViewConfig("verifyCustomNav", module.buildVerifyNavConfig(config, helper))
      module.verifyTokenPromise = promise
      helper.getLoginToken(activity, module.verifyTimeoutMs(config, module.verifyTokenTimeoutMs))
    } catch (error: Throwable) {
      // Clear the stored promise before rejecting, undoing the assignment made before
      // getLoginToken.
      module.verifyTokenPromise = null
      module.releaseVerifyCellularNetwork()
      promise.reject(
        "UMENG_VERIFY_LAUNCH_FAILED",
        error.message ?: "Failed to launch UMeng verify page",
        error,
      )
    }
  }
}
