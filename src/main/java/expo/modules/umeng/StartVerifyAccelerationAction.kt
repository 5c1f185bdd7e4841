/*
 * Defers starting verify acceleration: when invoked, passes the captured helper, timeout and
 * promise to the module's startVerifyAcceleration.
 */
package expo.modules.umeng

import com.umeng.umverify.UMVerifyHelper
import expo.modules.kotlin.Promise

internal class StartVerifyAccelerationAction(
  private val module: UmengFullModule,
  private val helper: UMVerifyHelper,
  private val timeoutMs: Int,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() = module.startVerifyAcceleration(helper, timeoutMs, promise)
}
