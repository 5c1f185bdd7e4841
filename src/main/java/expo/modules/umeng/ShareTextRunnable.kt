/*
 * Runnable that passes a ShareTextAction to tryShare with only the promise, so tryShare's media
 * name and label parameters keep their defaults.
 */
package expo.modules.umeng

import android.app.Activity
import expo.modules.kotlin.Promise

internal class ShareTextRunnable(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val activity: Activity,
  private val shareMedia: String,
  private val text: String
) : Runnable {
  override fun run() = module.tryShare(promise, action = ShareTextAction(activity, module, shareMedia, text, promise))
}
