/*
 * Resolves the promise with the alias-binding success flag and message; a failed binding still
 * resolves rather than rejects.
 */
package expo.modules.umeng

import com.umeng.message.api.UPushAliasCallback
import expo.modules.kotlin.Promise

internal class BindAliasCallback(
  private val promise: Promise,
) : UPushAliasCallback {
  override fun onMessage(success: Boolean, message: String) =
    promise.resolve(mapOf("success" to success, "message" to message))
}
