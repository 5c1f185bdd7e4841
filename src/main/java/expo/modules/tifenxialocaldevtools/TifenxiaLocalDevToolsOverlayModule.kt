/*
 * Shows a draggable round button over the current activity's content view, only in debuggable
 * builds, and sends an "onPress" event to JavaScript when it is tapped. "show" and "hide" run on
 * the main queue. The bubble, its parent and the last dragged position live in module fields that
 * the show, position, move and hide paths share. A layout listener on the parent re-clamps the
 * bubble whenever the parent is laid out again, and hideOverlay detaches both that listener and
 * the view.
 */
package expo.modules.tifenxialocaldevtools

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.hypot

class TifenxiaLocalDevToolsOverlayModule : Module() {
  private var bubble: TextView? = null
  private var bubbleParent: ViewGroup? = null
  private var lastX: Float? = null
  private var lastY: Float? = null
  /**
   * Runs positionBubble on each parent layout change, so after a resize the saved lastX/lastY is
   * clamped back into the new bounds.
   */
  private val parentLayoutListener =
    View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
      val parent = view as? ViewGroup ?: return@OnLayoutChangeListener
      bubble?.let { positionBubble(parent, it) }
    }

  override fun definition() = ModuleDefinition {
    Name("TifenxiaLocalDevToolsOverlay")

    Constants(
      "isAvailable" to true
    )

    Events(PRESS_EVENT)

    AsyncFunction("show") { label: String ->
      showOverlay(label)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("hide") {
      hideOverlay()
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // Posting to the bubble's own queue keeps the removal on the main thread; with no bubble,
      // nothing is posted.
      bubble?.post { hideOverlay() }
    }
  }

  private fun isDebuggable(): Boolean {
    // With no React context this returns false, so showOverlay removes any bubble and reports
    // false.
    val reactContext = appContext.reactContext ?: return false
    return (reactContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }

  private fun showOverlay(label: String): Boolean {
    if (!isDebuggable()) {
      hideOverlay()
      return false
    }

    val activity = appContext.currentActivity ?: return false
    val parent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return false
    val currentBubble = bubble
    // The bubble is matched to the parent by identity, so the same content view only gets a new
    // label, while another activity's content view leads to removal and a new bubble.
    if (currentBubble != null && currentBubble.parent === parent) {
      currentBubble.text = label
      currentBubble.bringToFront()
      return true
    }

    hideOverlay()

    val context: Context = activity
    val overlayBubble = createBubble(context, label)
    val params = FrameLayout.LayoutParams(context.dp(BUBBLE_SIZE_DP), context.dp(BUBBLE_SIZE_DP))
    parent.addView(overlayBubble, params)

    bubble = overlayBubble
    bubbleParent = parent
    parent.addOnLayoutChangeListener(parentLayoutListener)
    // Positioning is deferred because the new view has zero width and height until it is laid out.
    overlayBubble.post { positionBubble(parent, overlayBubble) }
    return true
  }

  private fun createBubble(context: Context, label: String): TextView = TextView(context).apply {
    text = label
    setTextColor(Color.WHITE)
    textSize = 11f
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.rgb(37, 99, 235))
      setStroke(context.dp(2), Color.WHITE)
    }
    elevation = context.dp(BUBBLE_ELEVATION_DP).toFloat()
    contentDescription = "打开本地调试工具"
    isClickable = true
    isFocusable = true

    setOnClickListener {
      sendEvent(PRESS_EVENT)
    }
    setOnTouchListener(BubbleTouchListener(this))
  }

  private fun positionBubble(parent: ViewGroup, view: View) {
    // Skipped until the parent is measured; the layout listener retries later.
    if (parent.width <= 0 || parent.height <= 0) {
      return
    }

    val margin = parent.context.dp(BUBBLE_EDGE_MARGIN_DP).toFloat()
    val defaultX = parent.width - view.width - margin
    val defaultY = parent.context.dp(BUBBLE_INITIAL_TOP_DP).toFloat()
    // With maxOf the upper bound never falls below margin. Example: width 1080, view 144, margin
    // 36 gives defaultX 900.
    view.x = clamp(lastX ?: defaultX, margin, maxOf(margin, parent.width - view.width - margin))
    view.y = clamp(lastY ?: defaultY, margin, maxOf(margin, parent.height - view.height - margin))
    view.bringToFront()
  }

  private fun moveBubble(view: View, nextX: Float, nextY: Float) {
    val parent = view.parent as? ViewGroup ?: return
    val margin = parent.context.dp(BUBBLE_EDGE_MARGIN_DP).toFloat()
    val maxX = maxOf(margin, parent.width - view.width - margin)
    val maxY = maxOf(margin, parent.height - view.height - margin)
    view.x = clamp(nextX, margin, maxX)
    view.y = clamp(nextY, margin, maxY)
    // The clamped position is kept, and hideOverlay does not reset it, so a later show or relayout
    // puts the bubble back where it was dragged.
    lastX = view.x
    lastY = view.y
    view.bringToFront()
  }

  private fun hideOverlay() {
    bubbleParent?.removeOnLayoutChangeListener(parentLayoutListener)
    bubble?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
    bubble = null
    bubbleParent = null
  }

  private fun clamp(value: Float, minimum: Float, maximum: Float): Float =
    minOf(maximum, maxOf(minimum, value))

  /**
   * Truncates toward zero: 12 dp at density 2.625 is 31.5, which gives 31 px.
   */
  private fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

  // Drags the bubble once the touch passes the slop; otherwise a release counts as a click.
  private inner class BubbleTouchListener(view: View) : View.OnTouchListener {
    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop.toFloat()
    private var downRawX = 0f
    private var downRawY = 0f
    private var startX = 0f
    private var startY = 0f
    private var moved = false

    override fun onTouch(target: View, event: MotionEvent): Boolean {
      return when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          downRawX = event.rawX
          downRawY = event.rawY
          startX = target.x
          startY = target.y
          moved = false
          // Keeps ancestors such as scroll containers from taking over the drag.
          target.parent?.requestDisallowInterceptTouchEvent(true)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val deltaX = event.rawX - downRawX
          val deltaY = event.rawY - downRawY
          // Once set, moved stays true for the whole gesture, so sliding back inside the slop
          // still gives no click.
          if (!moved && hypot(deltaX.toDouble(), deltaY.toDouble()) > touchSlop) {
            moved = true
          }
          if (moved) {
            // The target position comes from raw screen deltas added to the start position, so
            // moving the view does not change the measured delta.
            moveBubble(target, startX + deltaX, startY + deltaY)
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          target.parent?.requestDisallowInterceptTouchEvent(false)
          if (!moved) {
            // Because onTouch consumes the gesture, this is how the click listener set in
            // createBubble, which sends PRESS_EVENT, gets invoked.
            target.performClick()
          }
          true
        }
        MotionEvent.ACTION_CANCEL -> {
          // A cancel neither clicks nor moves the bubble back to its start.
          target.parent?.requestDisallowInterceptTouchEvent(false)
          true
        }
        else -> false
      }
    }
  }
}

/**
 * Width and height of the bubble in dp, turned into pixels by dp().
 */
private const val BUBBLE_SIZE_DP = 48

private const val BUBBLE_EDGE_MARGIN_DP = 12

private const val BUBBLE_INITIAL_TOP_DP = 112

private const val BUBBLE_ELEVATION_DP = 1000

/**
 * Declared in Events and sent on each tap.
 */
private const val PRESS_EVENT = "onPress"
