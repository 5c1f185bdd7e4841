/*
 * Builds and launches a ShareAction that posts plain text to the platform resolved by
 * toShareMedia. The outcome settles the promise through the module's share listener, which here
 * gets only the promise.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import expo.modules.kotlin.Promise

internal class ShareTextAction(
  private val activity: Activity,
  private val module: UmengFullModule,
  private val shareMedia: String,
  private val text: String,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() = ShareAction(activity)
    .setPlatform(module.toShareMedia(shareMedia))
    .withText(text)
    .setCallback(module.promiseShareListener(promise))
    .share()
}
