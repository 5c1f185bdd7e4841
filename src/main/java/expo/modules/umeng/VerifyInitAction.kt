/*
 * Creates the verify helper with its token and click listeners and sets the secret. Only then does
 * it store the helper and resolve null; if any step throws, the promise is rejected and
 * verifyHelper is left unchanged.
 */
package expo.modules.umeng

import com.umeng.umverify.UMVerifyHelper
import expo.modules.kotlin.Promise

internal class VerifyInitAction(
  private val module: UmengFullModule,
  private val secret: String,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    try {
      val helper = UMVerifyHelper.getInstance(module.context, VerifyTokenResultListener(module))
      helper.setAuthSDKInfo(secret)
      helper.setUIClickListener(VerifyUiClickListener(module, helper))
      module.verifyHelper = helper
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("UMENG_VERIFY_INIT_FAILED", e.message ?: "Failed to initialize UMeng verify", e)
    }
  }
}
