/*
 * Draws a round privacy checkbox: an outlined circle when unchecked, and a filled circle with a
 * white tick when checked. All shapes sit on a 24-unit grid scaled to the shorter side of the
 * bounds, and the intrinsic size is 24 dp, using the density from the module's context.
 */
package expo.modules.umeng

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class VerifyCheckboxDrawable(private val checked: Boolean, color: Int, private val module: UmengFullModule) : Drawable() {
  private val circlePaint: Paint
  private val tickPaint: Paint
  /**
   * An unchecked circle always uses alpha 102, about 40 percent of 255, whatever the color's own
   * alpha is; a checked circle keeps the color's alpha.
   */
  private val circleAlpha: Int = if (checked) Color.alpha(color) else 102

  init {
    circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      // Alpha is set after color because setting a paint's color also replaces its alpha.
      alpha = circleAlpha
      style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
    }
    tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.WHITE
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
  }

  override fun draw(canvas: Canvas) {
    val boxWidth = bounds.width().toFloat()
    val boxHeight = bounds.height().toFloat()
    // Empty bounds draw nothing, which also keeps unit above zero.
    if (boxWidth <= 0f || boxHeight <= 0f) return

    // Shapes are laid out on a 24x24 grid, scaled and centered in the bounds.
    val unit = minOf(boxWidth, boxHeight) / 24f
    // For bounds of 100x60, unit is 2.5, so the 60-pixel grid square starts 20 px in from the left
    // edge and 0 px down from the top.
    val left = bounds.left + (boxWidth - 24f * unit) / 2f
    val top = bounds.top + (boxHeight - 24f * unit) / 2f
    circlePaint.strokeWidth = unit
    // An outline stroke is centered on the circle's edge, so the unchecked radius shrinks by half
    // a stroke to keep the outer edge at 8 units, like the filled circle.
    val radius = 8f * unit - if (checked) 0f else circlePaint.strokeWidth / 2f
    canvas.drawCircle(left + 12f * unit, top + 12f * unit, radius, circlePaint)

    if (!checked) return

    // The tick stroke is twice as wide as the circle's.
    tickPaint.strokeWidth = 2f * unit
    val path = Path().apply {
      moveTo(left + 8f * unit, top + 12f * unit)
      lineTo(left + 10.5f * unit, top + 14.5f * unit)
      lineTo(left + 16f * unit, top + 9f * unit)
    }
    canvas.drawPath(path, tickPaint)
  }

  override fun setAlpha(alpha: Int) {
    // This scales the stored base alpha rather than the current one, so repeated calls don't
    // compound: base 102 with alpha 128 gives 51.
    circlePaint.alpha = circleAlpha * alpha / 255
    tickPaint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    circlePaint.colorFilter = colorFilter
    tickPaint.colorFilter = colorFilter
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth(): Int {
    return (24f * module.context.resources.displayMetrics.density).toInt()
  }

  override fun getIntrinsicHeight(): Int {
    return (24f * module.context.resources.displayMetrics.density).toInt()
  }
}
