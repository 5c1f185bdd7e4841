/*
 * Registers vendor push channels first, then notifies the push agent that the app started.
 */
package expo.modules.umeng

import com.umeng.message.PushAgent

internal class PushAppStartAction(
  private val module: UmengFullModule,
  private val agent: PushAgent,
) : () -> Unit {
  override fun invoke() {
    module.registerVendorPushChannels()
    agent.onAppStart()
  }
}
