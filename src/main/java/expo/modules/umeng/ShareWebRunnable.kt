/*
 * Runnable that gives a ShareWebAction to tryShare with only the promise, so tryShare's media name
 * and label parameters keep their defaults.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.media.UMWeb
import expo.modules.kotlin.Promise

internal class ShareWebRunnable(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val activity: Activity,
  private val shareMedia: String,
  private val web: UMWeb
) : Runnable {
  override fun run() = module.tryShare(promise, action = ShareWebAction(activity, module, shareMedia, web, promise))
}
