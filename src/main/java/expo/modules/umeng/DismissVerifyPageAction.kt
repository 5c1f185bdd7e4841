/*
 * Closes the verify page: releases the held cellular network, quits the login page, and resolves
 * after a settle delay or rejects if quitting throws.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class DismissVerifyPageAction(
  private val module: UmengFullModule,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    module.releaseVerifyCellularNetwork()
    try {
      // A null helper skips quitting but still resolves after the delay.
      module.verifyHelper?.quitLoginPage()
    } catch (error: Throwable) {
      promise.reject(
        "UMENG_VERIFY_DISMISS_FAILED",
        error.message ?: "Failed to dismiss UMeng verify page",
        error,
      )
      return
    }
    // Resolve only after the page has had time to close.
    module.mainHandler.postDelayed(
      ResolvePromiseAfterSettle(promise),
      module.verifyPageExitSettleMs.toLong(),
    )
  }
}
