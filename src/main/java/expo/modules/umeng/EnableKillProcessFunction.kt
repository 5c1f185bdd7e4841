/*
 * Enables killing the process after a crash, ignores the arguments, and resolves the promise with
 * null.
 */
package expo.modules.umeng

import com.umeng.umcrash.UMCrash
import expo.modules.kotlin.Promise

internal class EnableKillProcessFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    UMCrash.enableKillProcessAfterCrash(true)
    promise.resolve(null)
  }
}
