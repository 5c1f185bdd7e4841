/*
 * Draws one of four white icons on a 24-unit grid, chosen by a string key and stretched to
 * whatever bounds the drawable is given.
 */
package expo.modules.bidaifloatingvideo

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class PlayerGlyph(private val kind: String) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    strokeWidth = 2.2f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  override fun draw(canvas: Canvas) {
    // Maps the 24x24 grid onto the bounds. For example, 48x48 bounds scale by 2, so the pause bar
    // at x 6..10 lands at pixels 12..20. The restore call undoes this.
    canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
    // Stroke is reset on every draw because pause and play switch the shared paint to fill.
    paint.style = Paint.Style.STROKE
    // Any other key, including an unknown one, draws the filled play triangle.
    when (kind) {
      "expand" -> listOf(4f to 4f, 20f to 4f, 4f to 20f, 20f to 20f).forEach { (x, y) -> val hx = if (x == 4f) 9f else 15f; canvas.drawLine(x, y, hx, y, paint); canvas.drawLine(x, y, x, if (y == 4f) 9f else 15f, paint) }
      "pause" -> { paint.style = Paint.Style.FILL; canvas.drawRoundRect(6f, 4f, 10f, 20f, 1f, 1f, paint); canvas.drawRoundRect(14f, 4f, 18f, 20f, 1f, 1f, paint) }
      "close" -> { canvas.drawLine(5f, 5f, 19f, 19f, paint); canvas.drawLine(19f, 5f, 5f, 19f, paint) }
      else -> { paint.style = Paint.Style.FILL; canvas.drawPath(Path().apply { moveTo(7f, 4f); lineTo(20f, 12f); lineTo(7f, 20f); close() }, paint) }
    }
    canvas.restore()
  }
  override fun setAlpha(alpha: Int) { paint.alpha = alpha }
  override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
  @Deprecated("Deprecated in Java")
  override fun getOpacity() = PixelFormat.TRANSLUCENT
}
