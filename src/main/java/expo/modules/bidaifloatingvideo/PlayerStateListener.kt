package expo.modules.bidaifloatingvideo

import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// Keeps the centre button in step with the player and reports playback errors to JS.
internal class PlayerStateListener(
  private val play: ImageButton,
  private val module: BidaiFloatingVideoModule,
  private val player: Player,
) : Player.Listener {
  init {
    // The button starts as "pause"; a player that is not set to play gets no change callback, so
    // the glyph is brought in step here.
    update(player.playWhenReady)
  }

  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    update(playWhenReady)
    module.revealControls()
  }

  override fun onPlayerError(error: PlaybackException) {
    module.sendEvent(
      "failure",
      mapOf("mediaId" to module.mediaId, "message" to (error.message ?: error.errorCodeName)),
    )
  }

  // "pause" while the player plays or will play once ready; the play glyph while paused.
  private fun update(playing: Boolean) {
    play.setImageDrawable(PlayerGlyph(if (playing) "pause" else "play"))
    play.contentDescription = if (playing) "暂停" else "播放"
  }
}
