/*
 * Shows a draggable floating video overlay on top of the current activity's content view, backed
 * by an ExoPlayer, and exposes show, takeBack, captureFrame and close to JavaScript. show first
 * tears down any previous overlay through close. It then builds the player, a PlayerView and a
 * rounded frame holding the video and a controls layer, attaches that frame to
 * android.R.id.content, and registers layout, user-leave and picture-in-picture listeners. place
 * clamps the position held in lastX and lastY, and setSystemPip enlarges the frame and hides its
 * siblings while the activity is in system picture-in-picture. close undoes every step and nulls
 * every field, so at most one overlay exists at a time, tied to the stored activity.
 */
package expo.modules.bidaifloatingvideo

import android.app.PictureInPictureParams
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.abs

class BidaiFloatingVideoModule : Module() {
  private var activity: ComponentActivity? = null
  internal var player: ExoPlayer? = null
  private var media: PlayerView? = null
  private var window: FrameLayout? = null
  private var controls: View? = null
  internal var mediaId: String? = null
  private var lastX = 0f
  private var lastY = 0f

  /**
   * Kept as one Runnable instance so removeCallbacks in revealControls and close can cancel a
   * pending hide; a new lambda on each call could not be removed.
   */
  private val hideControls = Runnable { controls?.visibility = View.GONE }

  // Shows the overlay controls and hides them again after 3 seconds while playing.
  internal fun revealControls() {
    val root = window ?: return
    // Cancelling first restarts the countdown on every call, so repeated taps keep the controls up
    // instead of queuing several hides.
    root.removeCallbacks(hideControls)
    controls?.visibility = View.VISIBLE
    // While paused no hide is posted, so the controls stay visible until a tap toggles them.
    if (player?.playWhenReady == true) root.postDelayed(hideControls, 3000)
  }

  override fun definition() = ModuleDefinition {
    Name("BidaiFloatingVideo")
    Events("restore", "closed", "failure")

    // show, takeBack and close touch views and the player, so they run on the main queue;
    // captureFrame does not.
    AsyncFunction("show") { status: Map<String, Any> -> show(status) }.runOnQueue(Queues.MAIN)
    AsyncFunction("takeBack") { id: String ->
      if (id != mediaId) return@AsyncFunction null
      // The snapshot must be taken before close, because close releases the player and clears
      // mediaId, after which snapshot returns null.
      val snapshot = snapshot()
      close()
      snapshot
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("captureFrame") { id: String, position: Double, promise: Promise ->
      val app = appContext.reactContext
      if (app == null) {
        promise.reject("CAPTURE_UNAVAILABLE", "App unavailable", null)
      } else {
        VideoFrameCapture.capture(app.cacheDir, id, position, promise)
      }
    }
    AsyncFunction("close") { close() }.runOnQueue(Queues.MAIN)

    OnActivityEntersBackground {
      val current = activity ?: return@OnActivityEntersBackground
      current.window.decorView.postDelayed(
        BackgroundEnterTask(current, this@BidaiFloatingVideoModule),
        500,
      )
    }
    OnDestroy { activity?.runOnUiThread(MainThreadTask(this@BidaiFloatingVideoModule)) }
  }

  /**
   * Returns null with no player; position goes from milliseconds to seconds, e.g. 12500 becomes
   * 12.5, matching the seconds that show reads.
   */
  private fun snapshot(): Map<String, Any>? {
    val current = player ?: return null
    return mapOf(
      "mediaId" to (mediaId ?: ""),
      "position" to current.currentPosition / 1000.0,
      "rate" to current.playbackParameters.speed.toDouble(),
      "playing" to current.playWhenReady,
    )
  }

  // Switches to system picture-in-picture when the user leaves the app during playback.
  private val leave = Runnable {
    val host = activity
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      player?.isPlaying == true &&
      host != null
    ) {
      // Any exception from the system call is discarded, so a refused request simply leaves the
      // overlay as it is.
      runCatching {
        host.enterPictureInPictureMode(
          PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .build(),
        )
      }
    }
  }
  private val pipModeListener = Consumer<PictureInPictureModeChangedInfo> {
    setSystemPip(it.isInPictureInPictureMode)
  }
  private val layoutListener =
    View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
  /**
   * Holds each sibling's visibility from before picture-in-picture, so setSystemPip(false) or
   * close can put back the exact values.
   */
  private val hidden = mutableMapOf<View, Int>()

  private fun show(status: Map<String, Any>) {
    val host =
      appContext.currentActivity as? ComponentActivity
        ?: throw IllegalStateException("App is not visible")
    val root =
      host.findViewById<ViewGroup>(android.R.id.content)
        ?: throw IllegalStateException("App window unavailable")
    // Runs before any field is set, so a second show releases the previous player and removes its
    // listeners before replacing them.
    close()
    activity = host
    // status must hold mediaId and url strings, position and rate numbers and a playing boolean; a
    // missing or wrong-typed entry makes a cast throw and fails the call.
    mediaId = status["mediaId"] as String
    // Every HTTP request made by this player carries this fixed user agent and Referer header.
    val http = DefaultHttpDataSource.Factory()
      .setUserAgent("Mozilla/5.0")
      .setDefaultRequestProperties(mapOf("Referer" to "https://www.bilibili.com/"))
    player =
      ExoPlayer.Builder(host)
        .setMediaSourceFactory(
          DefaultMediaSourceFactory(
            DefaultDataSource.Factory(host, http),
          ),
        )
        .build()
        .apply {
          // Passing true lets ExoPlayer manage audio focus for this media usage.
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(C.USAGE_MEDIA)
              .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
              .build(),
            true,
          )
        }
    media = PlayerView(host).apply {
      // The built-in controller is off; the module's own controls layer handles input instead.
      useController = false
      player = this@BidaiFloatingVideoModule.player
    }
    window = FrameLayout(host).apply {
      background = GradientDrawable().apply {
        setColor(Color.BLACK)
        cornerRadius = dp(20).toFloat()
      }
      // The large elevation, together with bringToFront in place, keeps the frame above sibling
      // views, and clipToOutline cuts the video to the rounded corners.
      elevation = dp(1000).toFloat()
      clipToOutline = true
      addView(media, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    controls = FrameLayout(host).apply {
      setBackgroundColor(0x66000000)
    }
    // The centre button is kept so it can be handed to PlayerStateListener below.
    val play =
      showButton(host, controls as FrameLayout, "暂停", "pause", Gravity.CENTER) {
        val current = player ?: return@showButton
        if (current.playWhenReady) current.pause() else current.play()
        revealControls()
      }
    showButton(
      host,
      controls as FrameLayout,
      "返回播放页",
      "expand",
      Gravity.TOP or Gravity.LEFT,
    ) {
      // Only emits the event; the overlay stays until JavaScript calls takeBack or close.
      sendEvent("restore", mapOf("mediaId" to mediaId))
    }
    showButton(
      host,
      controls as FrameLayout,
      "关闭",
      "close",
      Gravity.TOP or Gravity.RIGHT,
    ) {
      // close runs first, so the closed event arrives after the player has been released.
      close()
      sendEvent("closed")
    }
    val floatingWindow = window!!.also {
      it.addView(controls, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    val touchSlop =
      ViewConfiguration.get(host).scaledTouchSlop
    // Captured by the touch listener and reset on each ACTION_DOWN.
    var downX = 0f
    var downY = 0f
    var startX = 0f
    var startY = 0f
    var dragging = false
      // Drags the floating window once the move exceeds the touch slop; a plain tap toggles the controls.
      val touch = View.OnTouchListener { _, touch ->
        when (touch.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            downX = touch.rawX
            downY = touch.rawY
            startX = floatingWindow.x
            startY = floatingWindow.y
            dragging = false
            true
          }
          MotionEvent.ACTION_MOVE -> {
            if (abs(touch.rawX - downX) > touchSlop ||
              abs(touch.rawY - downY) > touchSlop
            ) dragging = true
            if (dragging) {
              // New position is the start position plus finger travel, e.g. a frame at x 600 whose
              // finger moves from rawX 700 to 650 gets lastX 550, which place then clamps.
              lastX = startX + touch.rawX - downX
              lastY = startY + touch.rawY - downY
              place()
            }
            true
          }
          MotionEvent.ACTION_UP -> {
            // Only a tap toggles the controls; a drag leaves them as they were.
            if (!dragging) {
              if (controls?.visibility == View.VISIBLE) {
                controls?.visibility = View.GONE
              } else {
                revealControls()
              }
            }
            true
          }
          else -> true
        }
      }
    // Both layers share the listener because the controls cover the video while visible and are
    // GONE otherwise.
    media?.setOnTouchListener(touch)
    controls?.setOnTouchListener(touch)
    root.addView(floatingWindow, FrameLayout.LayoutParams(dp(210), dp(118)))
    // Starts at 210 dp width plus a 12 dp margin from the right edge (222 dp), 100 dp down; if
    // root is not laid out yet the value is too small, but the posted place clamps it.
    lastX = (root.width - dp(222)).toFloat()
    lastY = dp(100).toFloat()
    // Re-clamps the frame whenever the content view changes size.
    root.addOnLayoutChangeListener(layoutListener)
    floatingWindow.post { place() }
    host.addOnUserLeaveHintListener(leave)
    host.addOnPictureInPictureModeChangedListener(pipModeListener)
    // Registered before the media item is set, so the listener sees the state changes caused by
    // prepare.
    player?.addListener(PlayerStateListener(play, this, player!!))
    val item = MediaItem.fromUri(status["url"] as String)
    // Seconds become milliseconds, e.g. 12.5 becomes 12500.
    player?.setMediaItem(item, ((status["position"] as Number).toDouble() * 1000).toLong())
    player?.setPlaybackSpeed((status["rate"] as Number).toFloat())
    player?.prepare()
    player?.playWhenReady = status["playing"] as Boolean
    revealControls()
  }

  private fun showButton(
    host: ComponentActivity,
    container: FrameLayout,
    content: String,
    name: String,
    position: Int,
    onPress: () -> Unit,
  ) =
    ImageButton(host).apply {
      setImageDrawable(PlayerGlyph(name))
      setBackgroundColor(Color.TRANSPARENT)
      contentDescription = content
      setPadding(dp(10), dp(10), dp(10), dp(10))
      setOnClickListener { onPress() }
      container.addView(
        this,
        FrameLayout.LayoutParams(dp(44), dp(44), position).apply {
          // Each test needs all bits of the gravity, so CENTER gets no margins while TOP or LEFT
          // gets top and left margins of 3 dp.
          if (position and Gravity.TOP == Gravity.TOP) topMargin = dp(3)
          if (position and Gravity.RIGHT == Gravity.RIGHT) rightMargin = dp(3)
          if (position and Gravity.LEFT == Gravity.LEFT) leftMargin = dp(3)
        },
      )
   }

  /**
   * Scales by screen density and truncates, e.g. 210 at density 2.75 gives 577; it falls back to a
   * factor of 1 when no activity is stored.
   */
  private fun dp(value: Int) =
    (value * (activity?.resources?.displayMetrics?.density ?: 1f)).toInt()

  // Keeps the floating window inside the parent's bounds, except while in system picture-in-picture.
  private fun place() {
    val root = window ?: return
    val parent = root.parent as? ViewGroup ?: return
    // In picture-in-picture, setSystemPip pins the frame at 0,0 at full size, so clamping is
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      activity?.isInPictureInPictureMode == true
    ) {
      return
    }
    val margin = dp(12).toFloat()
    // max keeps the upper bound at least the lower, so coerceIn never throws when the parent is
    // narrower than the frame; e.g. parent 1080, frame 577, margin 33 gives the range 33 to 470.
    root.x =
      lastX.coerceIn(margin, kotlin.math.max(parent.width - root.width - margin, margin))
    root.y =
      lastY.coerceIn(
        dp(48).toFloat(),
        kotlin.math.max(parent.height - root.height - dp(44), dp(48)).toFloat(),
      )
    root.bringToFront()
  }

  // In picture-in-picture the video fills the screen and all sibling views are hidden; leaving restores them.
  private fun setSystemPip(active: Boolean) {
    val root = window ?: return
    val parent = root.parent as? ViewGroup ?: return
    if (!active) {
      // Leaving picture-in-picture puts back sibling visibility and the floating size.
      hidden.forEach { (view, visibility) -> view.visibility = visibility }
      hidden.clear()
      root.layoutParams = FrameLayout.LayoutParams(dp(210), dp(118))
      revealControls()
      media?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // Posted so place sees the new layout; if the activity is below STARTED afterwards, playback
      // is paused so it does not continue while the activity is stopped.
      root.post {
        place()
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) {
          player?.pause()
        }
      }
      return
    }
    for (index in 0 until parent.childCount) {
      val view = parent.getChildAt(index)
      if (view !== root) {
        // INVISIBLE hides the view but keeps its layout space, and the old visibility is saved for
        // restoring.
        hidden[view] = view.visibility
        view.visibility = View.INVISIBLE
      }
    }
    // Clears the offset that place applied, so the full-size frame starts at the corner.
    root.x = 0f
    root.y = 0f
    root.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    controls?.visibility = View.GONE
    media?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  internal fun close() {
    // Every step is null-safe, so close is harmless when nothing is shown or when it is called
    // twice.
    window?.removeCallbacks(hideControls)
    hidden.forEach { (view, visibility) -> view.visibility = visibility }
    hidden.clear()
    activity?.removeOnUserLeaveHintListener(leave)
    activity?.removeOnPictureInPictureModeChangedListener(pipModeListener)
    (window?.parent as? ViewGroup)?.apply {
      removeOnLayoutChangeListener(layoutListener)
      removeView(window)
    }
    // The view is detached before the player is released.
    media?.player = null
    player?.release()
    player = null
    media = null
    window = null
    controls = null
    // With mediaId cleared, a later takeBack for the old id returns null.
    mediaId = null
    activity = null
  }
}
