/*
 * Handles clicks on the verify login UI. Codes 700002, 700003 and 700005 schedule a checkbox-state
 * refresh 80 ms later. Codes 700000 and 700001 dismiss the page with a dismissed or a cancelled
 * error.
 */
package expo.modules.umeng

import android.content.Context
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthUIControlClickListener

class VerifyUiClickListener(
  private val module: UmengFullModule,
  private val helper: UMVerifyHelper
) : UMAuthUIControlClickListener {
  override fun onClick(code: String, ctx: Context, jsonString: String?) {
    when (code) {
      "700002", "700003", "700005" -> module.mainHandler.postDelayed(VerifyLoginButtonStateRunnable(helper, module, ctx), 80)
    }
    // All other codes end here, after any refresh has been scheduled.
    if (code != "700000" && code != "700001") return
    val dismissCode = if (code == "700000") "UMENG_VERIFY_DISMISSED" else "UMENG_VERIFY_CANCELLED"
    val message = "User cancelled (code=$code)"
    // Code 700001 passes 260 and 700000 passes 0, the same values the token listener uses for
    // these outcomes.
    module.dismissVerifyPage(helper, dismissCode, message, if (code == "700001") 260L else 0L)
  }
}
