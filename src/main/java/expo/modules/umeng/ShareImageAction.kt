/*
 * Builds and launches a ShareAction that sends one image to the platform that toShareMedia
 * resolves from shareMedia. The module's promise share listener gets the media name and the
 * shareImage label as well as the promise.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import expo.modules.kotlin.Promise

internal class ShareImageAction(
  private val activity: Activity,
  private val module: UmengFullModule,
  private val shareMedia: String,
  private val image: UMImage,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() = ShareAction(activity)
    .setPlatform(module.toShareMedia(shareMedia))
    .withMedia(image)
    .setCallback(module.promiseShareListener(promise, shareMedia, "shareImage"))
    .share()
}
