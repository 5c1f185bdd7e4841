/*
 * Builds and launches a ShareAction that shares a UMWeb item to the platform resolved by
 * toShareMedia. The outcome is reported through the module's promise share listener, which gets
 * only the promise.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMWeb
import expo.modules.kotlin.Promise

internal class ShareWebAction(
  private val activity: Activity,
  private val module: UmengFullModule,
  private val shareMedia: String,
  private val web: UMWeb,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() = ShareAction(activity)
    .setPlatform(module.toShareMedia(shareMedia))
    .withMedia(web)
    .setCallback(module.promiseShareListener(promise))
    .share()
}
