/*
 * Resolves the promise before the task starts, then runs ThreadTaskRunnable on a new thread.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class StartThreadFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    promise.resolve(null)
    Thread(ThreadTaskRunnable).start()
  }
}
