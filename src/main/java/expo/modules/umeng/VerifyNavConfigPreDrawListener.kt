/*
 * One-shot pre-draw hook that removes itself first, then asks the module to center the privacy
 * checkbox in the root view, and cancels the current frame when that returns true.
 */
package expo.modules.umeng

import android.view.ViewTreeObserver
import android.widget.FrameLayout

class VerifyNavConfigPreDrawListener(
  private val root: FrameLayout,
  private val module: UmengFullModule
) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    root.viewTreeObserver.removeOnPreDrawListener(this)
    val decor = root.rootView
    // Skip this frame when the checkbox was just repositioned.
    if (module.centerVerifyPrivacyCheckbox(decor)) {
      return false
    }
    return true
  }
}
