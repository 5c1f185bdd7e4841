package expo.modules.bidaifloatingvideo

// Closes the floating window on the UI thread when the module is destroyed, since its views and
// player belong to that thread.
internal class MainThreadTask(private val module: BidaiFloatingVideoModule) : Runnable {
  override fun run() = module.close()
}
