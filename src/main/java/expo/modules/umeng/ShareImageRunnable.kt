/*
 * Runnable that hands a ShareImageAction to the module's tryShare along with the promise, the
 * media name and the shareImage label, so the share starts only when this runnable runs.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.media.UMImage
import expo.modules.kotlin.Promise

internal class ShareImageRunnable(
  private val module: UmengFullModule,
  private val promise: Promise,
  private val shareMedia: String,
  private val activity: Activity,
  private val image: UMImage
) : Runnable {
  override fun run() = module.tryShare(promise, shareMedia, "shareImage", ShareImageAction(activity, module, shareMedia, image, promise))
}
