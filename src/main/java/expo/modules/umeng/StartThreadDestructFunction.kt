/*
 * Resolves the first-argument promise immediately, then runs ThreadTaskRunnable on a new thread.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal class StartThreadDestructFunction : (Array<Any?>) -> Unit {
  override fun invoke(rawArgs: Array<Any?>) {
    (rawArgs[0] as Promise).resolve(null)
    Thread(ThreadTaskRunnable).start()
  }
}
