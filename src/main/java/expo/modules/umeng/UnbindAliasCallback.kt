/*
 * Resolves the promise with the alias-unbinding success flag and message; a failed unbinding still
 * resolves.
 */
package expo.modules.umeng

import com.umeng.message.api.UPushAliasCallback
import expo.modules.kotlin.Promise

internal class UnbindAliasCallback(
  private val promise: Promise,
) : UPushAliasCallback {
  override fun onMessage(success: Boolean, message: String) =
    promise.resolve(mapOf("success" to success, "message" to message))
}
