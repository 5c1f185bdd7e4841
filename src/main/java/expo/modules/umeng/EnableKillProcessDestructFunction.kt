/*
 * Enables killing the process after a crash, then resolves the promise passed as the first raw
 * argument.
 */
package expo.modules.umeng

import com.umeng.umcrash.UMCrash
import expo.modules.kotlin.Promise

internal class EnableKillProcessDestructFunction : (Array<Any?>) -> Unit {
  override fun invoke(rawArgs: Array<Any?>) {
    val promise = rawArgs[0] as Promise
    UMCrash.enableKillProcessAfterCrash(true)
    promise.resolve(null)
  }
}
