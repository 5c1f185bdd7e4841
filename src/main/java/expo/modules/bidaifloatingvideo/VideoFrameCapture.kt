/*
 * Pulls one frame from a local cached mp4 or a bilivideo HTTPS stream on a worker thread, writes
 * it as a JPEG in the cache directory and resolves with its file URI. A 25-second main-thread
 * timeout races the worker through the finished flag, so the promise is settled at most once.
 */
package expo.modules.bidaifloatingvideo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

// 从本地缓存或受白名单约束的 bilivideo HTTPS URL 截取指定视频帧。
internal object VideoFrameCapture {
  /**
   * While set, a second call is rejected with CAPTURE_BUSY rather than queued. The finally block
   * clears it.
   */
  private val busy = AtomicBoolean(false)

  fun capture(cache: File, url: String, seconds: Double, promise: Promise) {
    if (!busy.compareAndSet(false, true)) { promise.reject("CAPTURE_BUSY", "正在截屏，请稍后重试", null); return }
    val finished = AtomicBoolean(false); val mainHandler = Handler(Looper.getMainLooper())
    val timeout = Runnable { if (finished.compareAndSet(false, true)) promise.reject("CAPTURE_TIMEOUT", "截屏超时，请重试", null) }
    mainHandler.postDelayed(timeout, 25_000)
    Thread({
      val retriever = MediaMetadataRetriever(); var bitmap: Bitmap? = null; var file: File? = null
      try {
        // Allows 0 to 86,400 seconds. NaN or infinity fails here and becomes CAPTURE_FAILED.
        require(seconds.isFinite() && seconds >= 0.0 && seconds <= 86_400)
        val uri = Uri.parse(url)
        when (uri.scheme) {
          "file" -> {
            val candidate = File(requireNotNull(uri.path)).canonicalFile
            // The path is canonicalised first so that ".." segments cannot escape the cache's
            // parent directory.
            require(candidate.path.startsWith(cache.parentFile!!.canonicalPath + File.separator) && candidate.path.contains("/miniapp-video-cache/") && candidate.extension == "mp4")
            retriever.setDataSource(candidate.path)
          }
          "https" -> {
            require(uri.host?.matches(Regex("(^|.*\\.)bilivideo\\.(com|cn)")) == true)
            retriever.setDataSource(url, mapOf("Referer" to "https://www.bilibili.com/", "User-Agent" to "Mozilla/5.0"))
          }
          else -> throw IllegalArgumentException("Failed requirement.")
        }
        if (finished.get()) return@Thread
        // The time is given in microseconds, so 1.5 s becomes 1,500,000.
        bitmap = retriever.getFrameAtTime((seconds * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
          ?: throw IllegalStateException("Frame unavailable")
        file = File.createTempFile("video-frame-", ".jpg", cache)
        FileOutputStream(file).use { check(bitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        // Clearing the file hands the JPEG to the caller. If the timeout won, finally deletes it.
        if (finished.compareAndSet(false, true)) { promise.resolve(Uri.fromFile(file).toString()); file = null }
      } catch (e: Exception) {
        if (finished.compareAndSet(false, true)) promise.reject("CAPTURE_FAILED", "无法截取当前画面，请重试", null)
      } finally { mainHandler.removeCallbacks(timeout); file?.delete(); bitmap?.recycle(); runCatching { retriever.release() }; busy.set(false) }
    }, "BidaiVideoFrame").start()
  }
}
