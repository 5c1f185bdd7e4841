package expo.modules.bidaifloatingvideo

import android.os.Build
import androidx.activity.ComponentActivity

// Runs 500 ms after the app goes to the background: by then a user-leave picture-in-picture request
// has taken effect, so a player still outside picture-in-picture is paused.
internal class BackgroundEnterTask(
  private val activity: ComponentActivity,
  private val module: BidaiFloatingVideoModule,
) : Runnable {
  override fun run() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) return
    module.player?.pause()
  }
}
