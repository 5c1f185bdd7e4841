/*
 * Signs the analytics profile off, ignores the arguments, and resolves the promise with null.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

internal class SignOffProfileFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    MobclickAgent.onProfileSignOff()
    promise.resolve(null)
  }
}
