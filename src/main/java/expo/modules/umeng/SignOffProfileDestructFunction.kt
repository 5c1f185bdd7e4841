/*
 * Signs the analytics profile off, then resolves the promise passed as the first raw argument.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

internal class SignOffProfileDestructFunction : (Array<Any?>) -> Unit {
  override fun invoke(rawArgs: Array<Any?>) {
    val promise = rawArgs[0] as Promise
    MobclickAgent.onProfileSignOff()
    promise.resolve(null)
  }
}
