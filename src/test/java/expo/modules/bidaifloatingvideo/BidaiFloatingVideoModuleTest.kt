/*
 * Exercises BidaiFloatingVideoModule through ExampleHost. show opens a floating window with a
 * player, and the host's "video" steps press buttons, tap, drag, leave the app and switch
 * picture-in-picture; takeBack, close, captureFrame and the background step cover the rest. show
 * and video advance host time by 20 ms after each call, so the work they post has run before the
 * asserts. window() reads the window's state as a map, or null when no window is shown. playWav
 * gives the tests that need real playback a player that is actually playing.
 */
package expo.modules.bidaifloatingvideo

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import com.lordenia.bd.ExampleHost
import com.lordenia.bd.awaitCaptures
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BidaiFloatingVideoModuleTest {
  private val host = ExampleHost()
  private val module get() = host.appContext.module("BidaiFloatingVideo") as BidaiFloatingVideoModule
  private val content get() = host.activity.findViewById<ViewGroup>(android.R.id.content)!!

  private fun call(function: String, vararg args: Any?) = host.call("BidaiFloatingVideo", function, *args)

  /**
   * The position of 12.5 s and the rate of 1.5 come back in the first test as 12500 ms and speed
   * 1.5f.
   */
  private fun show(id: String, url: String = "file:///missing/$id.mp4", playing: Boolean = true) =
    call("show", mapOf("mediaId" to id, "url" to url, "position" to 12.5, "rate" to 1.5, "playing" to playing))
      .also { host.advance(20) }

  private fun capture(url: String, seconds: Double) = call("captureFrame", url, seconds).also { awaitCaptures() }

  private fun video(vararg args: Any?) = host.step("video", args.toList()).also { host.advance(20) }

  @Suppress("UNCHECKED_CAST")
  private fun window() = video("window") as Map<String, Any?>?

  // The missing files the windows show fail on their own time; those failures are left out here.
  private fun last() = host.events.lastOrNull { it.name != "failure" }?.let { it.name to it.body }

  // A 30-second silent WAV that ExoPlayer prepares and plays under Robolectric (no decoder needed to reach READY).
  private fun wav(): String {
    // 240,000 one-byte samples at 8000 samples a second make 30 s.
    val bytes = 240_000
    // le writes the lowest n bytes of v, least significant first, which is how WAV header fields
    // are stored: le(8000, 4) gives 0x40, 0x1F, 0, 0.
    fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    val file = File(host.activity.cacheDir, "silence.wav")
    // The header has a RIFF size of 36 + data and a 16-byte fmt chunk: format 1 (PCM), 1 channel,
    // 8000 Hz, a byte rate of 8000 (8000 × 1 channel × 1 byte), a block align of 1 and 8 bits.
    // Each sample is -128, which is 0x80 unsigned and the 8-bit midpoint, so the clip is silent.
    file.writeBytes(
      "RIFF".toByteArray() + le(36 + bytes, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
        le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(bytes, 4) + ByteArray(bytes) { -128 },
    )
    return Uri.fromFile(file).toString()
  }

  private fun playWav() {
    show("m1", wav())
    // Robolectric's audio sink takes samples as fast as they come, so the clip repeats to keep playing.
    module.player!!.repeatMode = Player.REPEAT_MODE_ONE
    // The loop polls for up to 20 s of wall time, advancing host time 10 ms and sleeping 10 ms
    // each turn; the assert after it fails if playback never started.
    val deadline = System.currentTimeMillis() + 20_000
    while (module.player?.isPlaying != true && System.currentTimeMillis() < deadline) host.advance(10).also { Thread.sleep(10) }
    assertTrue(module.player!!.isPlaying)
  }

  // Jobs, as the host calls them.

  @Test
  fun showOpensOneWindowWithThePlayerAsAskedAndReplacesIt() {
    assertNull(show("m1").message)
    // A freshly shown window is 210 × 118 with its controls visible.
    assertEquals(listOf(210, 118, true), window()!!.let { listOf(it["width"], it["height"], it["controls"]) })
    module.player!!.let { assertEquals(listOf(12500L, 1.5f, true), listOf(it.currentPosition, it.playbackParameters.speed, it.playWhenReady)) }
    show("m2", playing = false)
    // The second show replaces the first window rather than adding one: there is still one child,
    // the mediaId is m2, and playWhenReady follows playing = false.
    assertEquals(1, content.childCount)
    assertEquals("m2", module.mediaId)
    assertFalse(module.player!!.playWhenReady)
    // A mediaId that is not a string is rejected with ERR_UNEXPECTED.
    assertEquals("ERR_UNEXPECTED", call("show", mapOf("mediaId" to 7)).code)
  }

  @Test
  fun buttonsTapAndDragWorkTheWindow() {
    show("m1")
    // Buttons are pressed by their label text. The first press clears playWhenReady, the second
    // sets it again, and the third sends a restore event carrying the shown mediaId.
    video("press", "暂停")
    assertFalse(module.player!!.playWhenReady)
    video("press", "播放")
    assertTrue(module.player!!.playWhenReady)
    video("press", "返回播放页")
    assertEquals("restore" to mapOf("mediaId" to "m1"), last())
    // Each tap flips the controls' visibility.
    video("tap")
    assertEquals(false, window()!!["controls"])
    video("tap")
    assertEquals(true, window()!!["controls"])
    val before = window()!!
    video("drag", -30, 20)
    assertEquals(listOf(before["x"] as Float - 30, before["y"] as Float + 20), window()!!.let { listOf(it["x"], it["y"]) })
    // Closing removes the window and sends a closed event with no body.
    video("press", "关闭")
    assertNull(window())
    assertEquals("closed" to null, last())
  }

  @Test
  fun takeBackReturnsTheStateOfTheShownIdAndCloses() {
    show("m1", playing = false)
    // takeBack for an id that is not shown answers null with no error code and leaves the window
    // open.
    assertEquals(Pair(null, null), call("takeBack", "m2").let { it.value to it.code })
    assertNotNull(window())
    // For the shown id, takeBack answers the state the window was shown with, still at 12.5 s
    // because playback was paused, then closes the window and drops the player.
    assertEquals(mapOf("mediaId" to "m1", "position" to 12.5, "rate" to 1.5, "playing" to false), call("takeBack", "m1").value)
    assertNull(window())
    assertNull(module.player)
  }

  @Test
  fun leavingWhilePlayingGoesPictureInPictureAndCloseRestores() {
    // A sibling view in content shows what picture-in-picture does to the rest of the screen.
    val sibling = TextView(host.activity).also { content.addView(it) }
    playWav()
    val placed = window()!!["x"]
    video("leave")
    assertTrue(host.activity.isInPictureInPictureMode)
    video("pip", true)
    assertEquals(View.INVISIBLE, sibling.visibility)
    // In picture-in-picture the window moves to 0,0 at the full content width with its controls
    // hidden, and its siblings are made INVISIBLE.
    assertEquals(listOf(0f, 0f, content.width, false), window()!!.let { listOf(it["x"], it["y"], it["width"], it["controls"]) })
    video("pip", false)
    assertEquals(View.VISIBLE, sibling.visibility)
    // Leaving picture-in-picture brings back the earlier x, the 210 width and the controls.
    assertEquals(listOf(placed, 210, true), window()!!.let { listOf(it["x"], it["width"], it["controls"]) })
    video("pip", true)
    // Closing while still in picture-in-picture also makes the sibling visible again.
    assertFalse(call("close").rejected)
    assertNull(window())
    assertEquals(View.VISIBLE, sibling.visibility)
  }

  @Test
  fun captureFrameWritesAJpegOnlyForCachedMp4sOneAtATime() {
    val data = host.reactContext.cacheDir.parentFile!!
    val clip = File(data, "miniapp-video-cache/clip.mp4").canonicalPath
    // addFrame registers a 16 × 9 bitmap at 1,500,000 µs, which is the 1.5 s asked for below, for
    // the clip's path under miniapp-video-cache in the data folder.
    ShadowMediaMetadataRetriever.addFrame(clip, 1_500_000, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
    val uri = capture("file://$clip", 1.5).value as String
    assertTrue(uri.startsWith("file://") && uri.endsWith(".jpg"))
    assertTrue(File(Uri.parse(uri).path!!).length() > 0)
    // ".." is resolved before the check, so it cannot lead out of the data folder.
    val outside = "file://$data/miniapp-video-cache/../../miniapp-video-cache/clip.mp4"
    // This path resolves to miniapp-video-cache beside the data folder, not inside it, so the
    // capture fails.
    assertEquals("CAPTURE_FAILED", capture(outside, 1.5).code)
    // A negative time is refused.
    assertEquals("CAPTURE_FAILED", capture("file://$clip", -1.0).code)
    // The first capture holds the slot until it has settled; its promise is kept waiting here.
    val settling = CountDownLatch(1)
    val release = CountDownLatch(1)
    val waiting =
      object : Promise {
        override fun resolve(value: Any?) = Unit

        override fun reject(code: String, message: String?, cause: Throwable?) {
          settling.countDown()
          release.await()
        }
      }
    // This capture asks for 99 s, where no frame was added. The test relies on it reaching reject,
    // where the promise blocks on release, so the slot stays taken while the next capture is
    // refused with CAPTURE_BUSY.
    host.appContext.call("BidaiFloatingVideo", "captureFrame", listOf("file://$clip", 99.0), waiting)
    settling.await()
    assertEquals("CAPTURE_BUSY", call("captureFrame", "file://$clip", 1.5).code)
    release.countDown()
    awaitCaptures()
  }

  // The rules the jobs rest on.

  @Test
  fun dragIsClampedInsideTheParentAndASmallMoveIsATap() {
    show("m1")
    video("drag", -1000, -1000)
    // The lowest position is x = 12, y = 48.
    assertEquals(listOf(12f, 48f), window()!!.let { listOf(it["x"], it["y"]) })
    video("drag", 1000, 1000)
    // The highest position is x = width − 210 − 12, y = height − 118 − 44, so the margins are 12
    // at the sides, 48 at the top and 44 at the bottom.
    assertEquals(listOf(content.width - 210 - 12f, content.height - 118 - 44f), window()!!.let { listOf(it["x"], it["y"]) })
    video("drag", 3, 3)
    // A 3 px drag counts as a tap: x stays at the clamp and the controls flip off.
    assertEquals(listOf(content.width - 210 - 12f, false), window()!!.let { listOf(it["x"], it["controls"]) })
  }

  @Test
  fun listenerKeepsTheCentreButtonAndControlsInStepAndReportsFailures() {
    show("m1", playing = false)
    @Suppress("UNCHECKED_CAST")
    fun buttons() = window()!!["buttons"] as List<String>
    assertEquals(listOf("播放", "返回播放页", "关闭"), buttons())
    // While paused, the controls stay visible after 5 s; once playing, the centre label changes
    // and the controls hide after 3 s; pausing shows them again with the play label.
    host.advance(5000)
    assertEquals(true, window()!!["controls"])
    module.player!!.play()
    host.advance(20)
    assertEquals("暂停", buttons()[0])
    host.advance(3000)
    assertEquals(false, window()!!["controls"])
    module.player!!.pause()
    host.advance(20)
    assertEquals(listOf("播放", true), listOf(buttons()[0], window()!!["controls"]))
    // A text file named .mp4 gives the player a failure to report.
    val broken = File(host.activity.cacheDir, "broken.mp4").apply { writeText("not a video") }
    show("m2", Uri.fromFile(broken).toString())
    // m1's missing file may fail too, before m2 replaces it; m2's failure must name m2.
    fun failure() = host.events.lastOrNull { it.name == "failure" && it.body?.get("mediaId") == "m2" }
    val deadline = System.currentTimeMillis() + 20_000
    // Polls for up to 20 s, advancing host time 100 ms per turn.
    while (failure() == null && System.currentTimeMillis() < deadline) host.advance(100).also { Thread.sleep(10) }
    assertNotNull(failure()!!.body!!["message"])
  }

  @Test
  fun backgroundPausesAfterHalfASecondUnlessPictureInPictureAndDestroyCloses() {
    show("m1")
    host.step("background", emptyList<Any>())
    // Going to the background pauses after a delay between 400 and 600 ms: still playing at 400
    // ms, paused by 600 ms.
    host.advance(400)
    assertTrue(module.player!!.playWhenReady)
    host.advance(200)
    assertFalse(module.player!!.playWhenReady)
    // After leave puts the window in picture-in-picture, the background step no longer pauses
    // playback, even after 600 ms.
    playWav()
    video("leave")
    host.step("background", emptyList<Any>())
    host.advance(600)
    assertTrue(module.player!!.playWhenReady)
    // Destroying the host closes the window.
    host.destroy()
    assertNull(window())
  }
}
