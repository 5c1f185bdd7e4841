/*
 * Runnable that always throws a RuntimeException when run, producing a deliberate test crash.
 */
package expo.modules.umeng

internal object ApmTestCrashRunnable : Runnable {
  override fun run() {
    throw RuntimeException("UMeng APM test crash")
  }
}
