/*
 * Runs one pre-login acceleration request: it supersedes any pending request, arms a timeout on
 * the main handler, then asks the module to hold a cellular network and start acceleration there.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class AccelerateLoginPageAction(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val config: Map<String, Any?>,
) : () -> Unit {
  override fun invoke() {
    val helper = module.verifyHelper ?: run {
      promise.reject("UMENG_VERIFY_NOT_INIT", "Call initVerify first", null)
      return
    }

    val timeoutMs = module.verifyTimeoutMs(config, module.verifyAccelerateTimeoutMs)
    // Cancel and reject the earlier request before storing this promise, so the timeout can only
    // settle the newest one.
    module.verifyAccelerateTimeout?.let(module.mainHandler::removeCallbacks)
    module.verifyAcceleratePromise?.reject(
      "UMENG_VERIFY_ACCELERATE_REPLACED",
      "A newer pre-login request started",
      null,
    )
    module.verifyAcceleratePromise = promise
    val timeout = VerifyAccelerateTimeout(module, promise, timeoutMs)
    module.verifyAccelerateTimeout = timeout
    module.mainHandler.postDelayed(timeout, timeoutMs.toLong())

    try {
      module.holdVerifyCellularNetwork(StartVerifyAccelerationAction(module, helper, timeoutMs, promise))
    } catch (error: Throwable) {
      module.failVerifyAcceleration(
        promise,
        error.message ?: "Unable to acquire cellular network",
        error,
      )
    }
  }
}
