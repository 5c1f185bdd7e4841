/*
 * Reports push registration as an onPushToken event; a failure sends an empty token plus an error
 * formatted as code:description.
 */
package expo.modules.umeng

import com.umeng.message.api.UPushRegisterCallback

internal class PushTokenCallback(
  private val module: UmengFullModule,
) : UPushRegisterCallback {
  override fun onSuccess(deviceToken: String) =
    module.sendEvent("onPushToken", mapOf("token" to deviceToken))

  override fun onFailure(errCode: String, errDesc: String) =
    module.sendEvent("onPushToken", mapOf("token" to "", "error" to "$errCode:$errDesc"))
}
