/*
 * Rejects a pre-login request that outlived its timeout, but only if its promise is still the
 * module's current one; it clears the stored promise and timeout first, then logs and rejects.
 */
package expo.modules.umeng

import android.util.Log
import expo.modules.kotlin.Promise

internal class VerifyAccelerateTimeout(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val timeoutMs: Int,
) : Runnable {
  override fun run() {
    // A newer request has taken over; this timeout no longer applies.
    if (module.verifyAcceleratePromise !== promise) return
    module.verifyAcceleratePromise = null
    module.verifyAccelerateTimeout = null
    Log.w("AuthSDK", "accelerateLoginPage timed out after ${timeoutMs}ms")
    promise.reject("UMENG_VERIFY_ACCELERATE_TIMEOUT", "Pre-login request timed out", null)
  }
}
