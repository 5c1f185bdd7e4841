/*
 * Closes the verify login page when a verify helper exists, and swallows anything it throws.
 */
package expo.modules.umeng

internal class QuitLoginPageRunnable(private val module: UmengFullModule) : Runnable {
  override fun run() {
    try {
      module.verifyHelper?.quitLoginPage()
    } catch (_: Throwable) {
    }
  }
}
