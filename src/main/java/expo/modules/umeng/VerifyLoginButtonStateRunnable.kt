/*
 * Reads the helper's checkbox state and passes it to applyVerifyLoginButtonState, treating a
 * failed query as unchecked.
 */
package expo.modules.umeng

import android.content.Context
import com.umeng.umverify.UMVerifyHelper

internal class VerifyLoginButtonStateRunnable(
  private val helper: UMVerifyHelper,
  private val module: UmengFullModule,
  private val ctx: Context
) : Runnable {
  override fun run() {
    val checked = try {
      helper.queryCheckBoxIsChecked()
    } catch (_: Throwable) {
      false
    }
    module.applyVerifyLoginButtonState(ctx, checked)
  }
}
