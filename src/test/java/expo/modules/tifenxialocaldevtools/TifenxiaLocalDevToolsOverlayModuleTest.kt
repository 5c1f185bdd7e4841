/*
 * Checks the floating bubble of the TifenxiaLocalDevToolsOverlay module in a host marked
 * debuggable. show adds the bubble to the content view, or relabels the one already there, and
 * answers true; hide removes it. host.touch drags the bubble, and presses are counted from onPress
 * events. The bubble stays a margin away from each edge of the parent, a dragged position is kept
 * for the next bubble, and a move inside the touch slop counts as a press.
 */
package expo.modules.tifenxialocaldevtools

import android.view.ViewConfiguration
import android.view.ViewGroup
import com.lordenia.bd.ExampleHost
import com.lordenia.bd.bubble
import com.lordenia.bd.setDebuggable
import com.lordenia.bd.touch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TifenxiaLocalDevToolsOverlayModuleTest {
  private val host = ExampleHost().also { it.setDebuggable(true) }
  private val parent = host.activity.requireViewById<ViewGroup>(android.R.id.content)
  private val margin = dp(12)

  /**
   * dp truncates to whole pixels before turning the value into a Float, so it can be compared
   * exactly with a view's x and y; at density 1.5, for example, dp(12) is 18f.
   */
  private fun dp(value: Int) = (value * host.activity.resources.displayMetrics.density).toInt().toFloat()

  private fun call(function: String, vararg args: Any?) = host.call("TifenxiaLocalDevToolsOverlay", function, *args)

  private fun presses() = host.events.count { it.name == "onPress" }

  @After
  fun tearDown() = host.destroy()

  @Test
  fun isAvailableIsAConstant() {
    assertEquals(true, host.appContext.definition("TifenxiaLocalDevToolsOverlay").constants["isAvailable"])
  }

  @Test
  fun showAddsTheBubbleAtTheTopRightShowAgainRelabelsItAndHideRemovesIt() {
    assertEquals(true, call("show", "DEV").value)
    val bubble = host.bubble()!!
    assertEquals("DEV", bubble.text.toString())
    // A new bubble starts at x = parent.width − bubble.width − margin and y = dp(112).
    assertEquals(parent.width - bubble.width - margin to dp(112), bubble.x to bubble.y)
    assertEquals(true, call("show", "LOG").value)
    // A second show reuses the same view.
    assertSame(bubble, host.bubble())
    assertEquals("LOG", bubble.text.toString())
    call("hide")
    assertNull(host.bubble())
  }

  @Test
  fun aDragMovesTheBubbleAndANewBubbleComesBackWhereItWasDragged() {
    call("show", "DEV")
    val bubble = host.bubble()!!
    val (x, y) = bubble.x to bubble.y
    host.touch(bubble, -100f, 50f)
    assertEquals(x - 100 to y + 50, bubble.x to bubble.y)
    // A 100 px drag is not a press.
    assertEquals(0, presses())
    call("hide")
    call("show", "DEV")
    val again = host.bubble()!!
    // The new bubble is a different view, but it appears where the old one was dragged to.
    assertNotSame(bubble, again)
    assertEquals(x - 100 to y + 50, again.x to again.y)
  }

  @Test
  fun anAppThatIsNotDebuggableGetsNoBubble() {
    call("show", "DEV")
    // Once the app is no longer debuggable, show answers false and the bubble that was already
    // shown is gone.
    host.setDebuggable(false)
    assertEquals(false, call("show", "DEV").value)
    assertNull(host.bubble())
  }

  @Test
  fun dragsStayInsideTheParentByTheMargin() {
    call("show", "DEV")
    val bubble = host.bubble()!!
    host.touch(bubble, -10_000f, -10_000f)
    // A drag is clamped to the margin at the top left and to parent size − bubble size − margin at
    // the bottom right.
    assertEquals(margin to margin, bubble.x to bubble.y)
    host.touch(bubble, 10_000f, 10_000f)
    assertEquals(parent.width - bubble.width - margin to parent.height - bubble.height - margin, bubble.x to bubble.y)
  }

  @Test
  fun aMoveWithinTheTouchSlopStaysATap() {
    call("show", "DEV")
    val bubble = host.bubble()!!
    val x = bubble.x
    // A move one pixel short of the touch slop leaves x where it was and counts as a single press.
    host.touch(bubble, ViewConfiguration.get(host.activity).scaledTouchSlop - 1f, 0f)
    assertEquals(x, bubble.x)
    assertEquals(1, presses())
  }
}
