package expo.modules.umeng

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Helpers that drive the one-tap login verification page and the share flow,
// including share image preparation, verify page navigation and button styling,
// and promise settling.
class UmengFullModule : Module() {

  val mainHandler = Handler(Looper.getMainLooper())

  // Resolves the promise only on the first call for the given guard.
  private fun promiseShareListenerSafeResolve(ab: AtomicBoolean, promise: Promise, map: Map<String, Any?>) {
    // compareAndSet makes only the first caller resolve; later success, cancel or error callbacks
    // that share this guard are dropped.
    if (ab.compareAndSet(false, true)) promise.resolve(map)
  }

  // Runs block; any throwable resolves the promise with { success: false } instead of rejecting it.
  fun tryShare(promise: Promise, platform: String = "", stage: String = "share", block: () -> Unit) {
    try {
      block()
    } catch (e: Throwable) {
      // Failures resolve rather than reject, so callers always get a map that carries platform and
      // stage.
      promise.resolve(mapOf("success" to false, "error" to (e.message ?: "Share failed"), "platform" to platform, "stage" to stage))
    }
  }

  // Platform id for a SHARE_MEDIA; mirrors the ids accepted by toShareMedia.
  private fun platformName(platform: SHARE_MEDIA?): String {
    return when (platform) {
      SHARE_MEDIA.WEIXIN -> "weixin"
      SHARE_MEDIA.WEIXIN_CIRCLE -> "weixin_circle"
      SHARE_MEDIA.QQ -> "qq"
      SHARE_MEDIA.QZONE -> "qzone"
      SHARE_MEDIA.SINA -> "sina"
      else -> platform?.name ?: ""
    }
  }

  // Decodes a downsampled (~160px) thumbnail of the share image; null on failure.
  private fun createShareThumbnail(activity: Activity, imageFile: File): UMImage? {
    return try {
      val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeFile(imageFile.absolutePath, bounds)

      var sampleSize = 1
      val targetSize = 160
      // Halves until both sides fit 160px, e.g. 1000x600 needs 8 and gives 125x75. If bounds could
      // not be read (width -1), the size stays 1 and the full decode below returns null.
      while (bounds.outWidth / sampleSize > targetSize || bounds.outHeight / sampleSize > targetSize) {
        sampleSize *= 2
      }

      val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize.coerceAtLeast(1)
      }

      val thumb = BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions)
      if (thumb != null) UMImage(activity, thumb) else null
    } catch (t: Throwable) {
      null
    }
  }

  private fun decodeShareBitmap(imageFile: File): Bitmap? {
    return try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
      // Files that are not decodable images yield no bounds and return null before any pixel
      // decode.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return null
      }

      val maxSize = 2048
      var sampleSize = 1
      // Power-of-two steps until both sides are at most 2048, e.g. 4000x3000 needs 2 and gives
      // 2000x1500.
      while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
        sampleSize *= 2
      }

      BitmapFactory.decodeFile(
        imageFile.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) }
      )
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * Unknown ids fall back to WEIXIN rather than failing.
   */
  fun toShareMedia(platform: String): SHARE_MEDIA {
    return when (platform) {
      "weixin" -> SHARE_MEDIA.WEIXIN
      "qq" -> SHARE_MEDIA.QQ
      "sina" -> SHARE_MEDIA.SINA
      "qzone" -> SHARE_MEDIA.QZONE
      "weixin_circle" -> SHARE_MEDIA.WEIXIN_CIRCLE
      else -> SHARE_MEDIA.WEIXIN
    }
  }

  /**
   * Only weixin_circle is probed as WEIXIN. Every other id maps as in toShareMedia.
   */
  private fun toInstallProbeShareMedia(platform: String): SHARE_MEDIA {
    return when (platform) {
      "weixin_circle" -> SHARE_MEDIA.WEIXIN
      else -> toShareMedia(platform)
    }
  }

  // Formats a verify SDK failure as "<msg> (code=<code>)", falling back to raw when no code is present.
  fun verifyErrorMessage(parsed: UMTokenRet?, raw: String): String {
    val code = parsed?.code ?: ""
    val msg = parsed?.msg ?: ""
    return when {
      code.isNotEmpty() && msg.isNotEmpty() -> "$msg (code=$code)"
      code.isNotEmpty() -> "UMeng verify failed (code=$code)"
      else -> raw
    }
  }

  // Reads the JS-supplied timeoutMs, falling back to the given default and clamping to 1s–30s.
  fun verifyTimeoutMs(config: Map<String, Any?>, fallback: Int): Int {
    // Missing or non-numeric values use the fallback, which is clamped too, e.g. 500 becomes 1000
    // and 60000 becomes 30000.
    return (((config["timeoutMs"] as? Number)?.toInt()) ?: fallback).coerceIn(1000, 30000)
  }

  private fun navStringOrDefault(map: Map<String, Any?>, key: String, fallback: String): String {
    return map[key] as? String ?: fallback
  }

  private fun navColorOrDefault(map: Map<String, Any?>, key: String, fallback: Int): Int {
    // Missing or non-string values, and strings that Color.parseColor rejects, all give the
    // fallback.
    val value = map[key] as? String ?: return fallback
    return try {
      Color.parseColor(value)
    } catch (e: Exception) {
      fallback
    }
  }

  // Builds the custom navigation bar (title plus back/close button) shown on the one-tap login page.
  fun buildVerifyNavConfig(config: Map<String, Any?>, helper: UMVerifyHelper): UMAuthRegisterViewConfig {
    val navColor = navColorOrDefault(config, "navColor", Color.WHITE)
    val navTitleColor = navColorOrDefault(config, "navTitleColor", Color.parseColor("#222222"))
    val halfScreen = config["presentation"] == "halfScreen"
    // Half-screen always uses the close icon, whatever navBackStyle says.
    val closeStyle = halfScreen || config["navBackStyle"] == "close"
    val density = context.resources.displayMetrics.density
    val navHeight = (if (halfScreen) 50 else 48).dpToPx(density)

    val navView = FrameLayout(context).apply {
      if (halfScreen) {
        val radius = 16f * density
        setBackground(GradientDrawable().apply {
          shape = GradientDrawable.RECTANGLE
          // Pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners are
          // rounded.
          cornerRadii = floatArrayOf(
            radius, radius, radius, radius,
            0f, 0f, 0f, 0f
          )
          setColor(navColor)
        })
      } else {
        setBackgroundColor(navColor)
      }
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        navHeight
      )
      elevation = 0f
      translationZ = 0f
    }

    val titleView = TextView(context).apply {
      text = navStringOrDefault(config, "navTitle", if (halfScreen) "登录发现更多精彩" else "一键登录")
      setTextColor(navTitleColor)
      textSize = if (halfScreen) 16f else 17f
      gravity = if (halfScreen) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
      includeFontPadding = false
      if (halfScreen) setTypeface(typeface, Typeface.BOLD)
    }
    val titleParams = if (halfScreen) {
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        24.dpToPx(density)
      ).apply {
        leftMargin = 20.dpToPx(density)
        // 64dp keeps the title clear of the 24dp close button and its 20dp right margin.
        rightMargin = 64.dpToPx(density)
        topMargin = 20.dpToPx(density)
      }
    } else {
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        navHeight
      )
    }
    navView.addView(titleView, titleParams)

    val backButton = ImageButton(context).apply {
      setImageDrawable(if (closeStyle) createCloseDrawable(navTitleColor) else createBackArrowDrawable(navTitleColor))
      background = null
      scaleType = ImageView.ScaleType.CENTER
      contentDescription = if (closeStyle) "关闭" else "返回"
      setOnClickListener {
        dismissVerifyPage(helper, "UMENG_VERIFY_DISMISSED", "User dismissed (code=700000)")
      }
    }
    val backParams = if (halfScreen) {
      FrameLayout.LayoutParams(
        24.dpToPx(density),
        24.dpToPx(density)
      ).apply {
        rightMargin = 20.dpToPx(density)
        topMargin = 20.dpToPx(density)
        gravity = Gravity.END
      }
    } else {
      FrameLayout.LayoutParams(48.dpToPx(density), navHeight).apply {
        leftMargin = 2.dpToPx(density)
        gravity = Gravity.START
      }
    }
    navView.addView(backButton, backParams)

    // Once laid out, clear elevation and clipping on the nav bar's ancestors.
    navView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // Returning true lets the frame draw. The listener stays attached until the view has
        // window focus and a non-zero size, so the ancestor walk runs exactly once on a laid-out
        // hierarchy.
        if (!navView.hasWindowFocus() || navView.width <= 0 || navView.height <= 0) return true
        navView.viewTreeObserver.removeOnPreDrawListener(this)

        var parent = navView.parent as? ViewGroup
        // Walks at most four ancestors and stops early when a parent is not a ViewGroup, so the
        // nav bar's shadow and overflow are not cut by its containers.
        repeat(4) {
          parent?.let { layer ->
            layer.elevation = 0f
            layer.translationZ = 0f
            layer.clipChildren = false
            layer.clipToPadding = false
            parent = layer.parent as? ViewGroup
          }
        }
        return true
      }
    })

    return UMAuthRegisterViewConfig.Builder()
      .setRootViewId(if (halfScreen) 1 else 0)
      .setView(navView)
      .build()
  }

  // Finds the view group holding the privacy CheckBox and vertically centers it with the privacy TextView on a 20dp line.
  fun centerVerifyPrivacyCheckbox(view: View): Boolean {
    val parent = view as? ViewGroup ?: return false
    for (index in 0 until parent.childCount) {
      val checkBox = parent.getChildAt(index) as? CheckBox ?: continue
      // On the first CheckBox found, a container that is not a RelativeLayout ends the whole
      // search with false. Sibling subtrees are not tried.
      val container = parent.parent as? RelativeLayout ?: return false
      val textView = (0 until container.childCount)
        .map(container::getChildAt)
        .firstOrNull { it is TextView && it !is CheckBox } as? TextView
        ?: return false

      view.setPadding(0, 0, 0, 0)
      // A 20dp line rounded to px, e.g. density 3 gives 60.5, which becomes 60. The extra line
      // spacing pads the font's own height up to that value.
      val lineHeightPx = (20 * textView.resources.displayMetrics.density + 0.5f).toInt()
      textView.setLineSpacing((lineHeightPx - textView.paint.getFontMetricsInt(null)).toFloat(), 1f)
      textView.minHeight = lineHeightPx
      textView.gravity = Gravity.CENTER
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // From API 28 on, this keeps fallback fonts from growing the line past the 20dp set above.
        textView.setFallbackLineSpacing(false)
      }
      container.setPadding(
        0,
        0,
        (4 * textView.resources.displayMetrics.density + 0.5f).toInt(),
        0
      )

      listOf(view, textView).forEach { child ->
        val params = child.layoutParams as RelativeLayout.LayoutParams
        if (child === view) {
          params.width = checkBox.layoutParams.width
        }
        params.removeRule(RelativeLayout.ALIGN_TOP)
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        child.layoutParams = params
      }
      return true
    }
    // Depth-first search that stops at the first subtree that finished the centering.
    for (index in 0 until parent.childCount) {
      if (centerVerifyPrivacyCheckbox(parent.getChildAt(index))) return true
    }
    return false
  }

  private fun createBackArrowDrawable(tint: Int): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // Drawn on a 24dp square, at least 24px, e.g. density 2.75 gives 66px.
    val size = (24 * density).toInt().coerceAtLeast(24)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = tint
      style = Paint.Style.STROKE
      strokeWidth = 2f * density
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    val path = Path().apply {
      // A chevron inside the 24dp box: (16,4) to (8,12) to (16,20) dp.
      moveTo(16f * density, 4f * density)
      lineTo(8f * density, 12f * density)
      lineTo(16f * density, 20f * density)
    }
    canvas.drawPath(path, paint)
    return BitmapDrawable(context.resources, bitmap)
  }

  private fun createCloseDrawable(tint: Int): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    val size = (24 * density).toInt().coerceAtLeast(24)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = tint
      style = Paint.Style.STROKE
      strokeWidth = 2f * density
      strokeCap = Paint.Cap.ROUND
    }
    // An X from 7dp to 17dp on both axes, centered at 12dp.
    val start = 7f * density
    val end = 17f * density
    canvas.drawLine(start, start, end, end, paint)
    canvas.drawLine(end, start, start, end, paint)
    return BitmapDrawable(context.resources, bitmap)
  }

  private fun createVerifyCheckboxDrawable(tint: Int, checked: Boolean): Drawable {
    return VerifyCheckboxDrawable(checked, tint, this)
  }

  private var verifyLoginButtonText = "本机号码一键登录"
  private var verifyLoginButtonColor = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor = Color.WHITE

  // Closes the verify page on the main thread, then rejects the pending verify promise.
  fun dismissVerifyPage(helper: UMVerifyHelper, code: String, message: String, promiseDelayMs: Long = 0L) {
    mainHandler.post {
      // Failures from quitLoginPage are swallowed, so the promise below is still rejected.
      runCatching { helper.quitLoginPage() }
    }
    // The page close is posted, but the rejection runs right away when there is no delay. The
    // promise can then settle before the page is gone.
    rejectVerifyPromise(code, message, promiseDelayMs)
  }

  // Pending verify promise; cleared as soon as it is rejected.
  var verifyTokenPromise: Promise? = null

  fun rejectVerifyPromise(code: String, message: String, delayMs: Long = 0L) {
    // The field is cleared before rejecting, so a second dismiss or reject finds null and does
    // nothing.
    val promise = verifyTokenPromise
    verifyTokenPromise = null
    releaseVerifyCellularNetwork()
    val reject = Runnable {
      // A null promise, or an error while rejecting, is ignored.
      runCatching { promise?.reject(code, message, null) }
    }
    if (delayMs > 0L) {
      mainHandler.postDelayed(reject, delayMs)
    } else {
      reject.run()
    }
  }

  // Restyles the login button, found by its label in the activity's decor view, as enabled or disabled.
  fun applyVerifyLoginButtonState(ctx: Context?, checked: Boolean) {
    // A non-Activity context falls back to currentActivity. With neither available, this is a
    // no-op.
    val activity = ctx as? Activity ?: currentActivity ?: return
    val rootView = activity.window.decorView
    // The button is matched by its exact label. If the label shown differs from
    // verifyLoginButtonText, nothing is restyled.
    val button = findTextViewByText(rootView, verifyLoginButtonText) ?: return
    val color = if (checked) verifyLoginButtonColor else verifyLoginButtonDisabledColor
    val radius = 13f * activity.resources.displayMetrics.density
    button.background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = radius
      setColor(color)
    }
    button.setTextColor(verifyLoginButtonTextColor)
  }

  private fun findTextViewByText(view: View, text: String): TextView? {
    if (view is TextView && view.text?.toString() == text) {
      return view
    }
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        val child = findTextViewByText(view.getChildAt(index), text)
        if (child != null) {
          return child
        }
      }
    }
    return null
  }

  private fun Int.dpToPx(density: Float): Int {
    // Truncates, e.g. 48dp at density 2.625 gives 126px.
    return (this * density).toInt()
  }
}

private class VerifyCheckboxDrawable(
  private val checked: Boolean,
  private val color: Int,
  private val module: UmengFullModule
) : Drawable() {
  private val density = module.context.resources.displayMetrics.density
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1.5f * density
  }
  private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    strokeWidth = 1.8f * density
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun draw(canvas: Canvas) {
    val rect = bounds
    // Uses a square taken from the top-left with the smaller side, inset by the stroke width.
    val size = minOf(rect.width(), rect.height()).toFloat()
    val inset = strokePaint.strokeWidth
    val oval = RectF(
      rect.left + inset,
      rect.top + inset,
      rect.left + size - inset,
      rect.top + size - inset
    )
    if (checked) {
      fillPaint.color = color
      canvas.drawOval(oval, fillPaint)
      val path = Path().apply {
        moveTo(oval.left + oval.width() * 0.25f, oval.top + oval.height() * 0.52f)
        lineTo(oval.left + oval.width() * 0.44f, oval.top + oval.height() * 0.70f)
        lineTo(oval.left + oval.width() * 0.76f, oval.top + oval.height() * 0.31f)
      }
      canvas.drawPath(path, checkPaint)
    } else {
      strokePaint.color = color
      // Pulls in by half the stroke width again, so the ring stays inside the oval.
      val circle = RectF(
        oval.left + inset / 2f,
        oval.top + inset / 2f,
        oval.right - inset / 2f,
        oval.bottom - inset / 2f
      )
      canvas.drawOval(circle, strokePaint)
    }
  }

  override fun setAlpha(alpha: Int) {
    fillPaint.alpha = alpha
    strokePaint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    fillPaint.colorFilter = colorFilter
    strokePaint.colorFilter = colorFilter
  }

  @Suppress("DEPRECATION")
  override fun getOpacity(): Int = PixelFormat.OPAQUE
}
