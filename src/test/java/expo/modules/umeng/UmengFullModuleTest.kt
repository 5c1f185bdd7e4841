/*
 * Tests the ExpoUmengFull module one job at a time through ExampleHost. call answers an Outcome
 * directly, start answers a CompletableFuture for calls that stay pending until a later step, and
 * step("umeng", …) feeds the host pushes, clicks, installs, links and taps. Results are checked
 * through outcomes, through events the module sends, and through ShadowLog lines under the
 * UMConfigure, MobclickAgent and UMCrash tags.
 */
package expo.modules.umeng

import android.content.Intent
import android.widget.CheckBox
import android.widget.RelativeLayout
import com.lordenia.bd.ExampleHost
import com.lordenia.bd.views
import com.umeng.commonsdk.UMConfigure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CompletableFuture

/** One test per ExpoUmengFull job, through the module as the example host calls it. */
@RunWith(RobolectricTestRunner::class)
class UmengFullModuleTest {
  private val host = ExampleHost()

  private fun call(function: String, vararg args: Any?) = host.call("ExpoUmengFull", function, *args)

  private fun step(vararg args: Any?) = host.step("umeng", args.toList())

  private fun start(function: String, vararg args: Any?) = host.start("ExpoUmengFull", function, *args)

  /**
   * host.pass is given up to 5000 ms for the future to finish; getNow(null) then answers null if
   * it is still pending.
   */
  private fun outcome(call: CompletableFuture<ExampleHost.Outcome>) = call.also { host.pass(5_000) { it.isDone } }.getNow(null)

  /**
   * The filter runs while holding host.events' monitor, and the result is a new list.
   */
  private fun events(name: String) = synchronized(host.events) { host.events.filter { it.name == name }.map { it.body!! } }

  private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  @After
  fun tearDown() = host.destroy()

  @Test
  fun lifecycleKeepsTheKeyAndResolvesTheChannel() {
    call("preInit", "key1", "")
    call("init", mapOf("appKey" to "key1", "channel" to "beta"))
    // An empty channel from preInit is logged as default, and init logs its own channel, beta,
    // together with deviceType=1.
    assertEquals(listOf("preInit appKey=key1 channel=default", "init appKey=key1 channel=beta deviceType=1"), logs("UMConfigure").filter { "appKey" in it })
    // getChannel still answers default despite init's beta, and only the UMENG_CHANNEL metadata
    // value changes it.
    assertEquals("default", call("getChannel").value)
    host.metaData(mapOf("UMENG_CHANNEL" to "store"))
    assertEquals("store", call("getChannel").value)
    assertNull(call("submitPolicyGrantResult", true).code)
  }

  @Test
  fun pushRegistersDeliversAndKeepsAliases() {
    call("registerPush")
    // registerPush before init has an app key reports the problem in the token event's error, not
    // as a rejection.
    assertEquals("NO_APP_KEY:UMConfigure.init was given no app key", events("onPushToken").single()["error"])
    call("init", mapOf("appKey" to "key1"))
    call("registerPush")
    val token = events("onPushToken").last()["token"] as String
    assertEquals(mapOf("token" to token), call("getDeviceToken").value)

    // A custom push arrives as an onPushMessage payload that keeps its custom and extra fields.
    step("push", mapOf("display_type" to "custom", "custom" to "c1", "extra" to mapOf("k" to "v")))
    val message = events("onPushMessage").single()["payload"] as Map<*, *>
    assertEquals(listOf("c1", mapOf("k" to "v")), listOf(message["custom"], message["extra"]))
    step("click", mapOf("title" to "Hi", "msg_id" to "m1"))
    assertEquals("m1", (events("onNotificationClick").single()["payload"] as Map<*, *>)["msgId"])
    // getInitialNotification answers the clicked notification once, then null.
    assertEquals("Hi", ((call("getInitialNotification").value as Map<*, *>)["payload"] as Map<*, *>)["title"])
    assertNull(call("getInitialNotification").value)

    assertEquals(true, (call("bindAlias", "u1", "uid").value as Map<*, *>)["success"])
    assertEquals(true, (call("unbindAlias", "u1", "uid").value as Map<*, *>)["success"])
    // Unbinding the same alias a second time answers success false.
    assertEquals(false, (call("unbindAlias", "u1", "uid").value as Map<*, *>)["success"])
  }

  @Test
  fun analyticsLogsEventsPagesAndProfile() {
    call("onEvent", "buy", null)
    call("onEvent", "buy", "gold")
    call("onEventWithMap", "view", mapOf("n" to 2))
    call("onPageStart", "home")
    call("onPageEnd", "home")
    call("signIn", "phone", null)
    call("signOut")
    // A null label is left out, a label is added as label=, a map goes to onEventObject, and
    // signIn with a null id leaves a trailing space after the provider.
    assertEquals(
      listOf("onEvent buy", "onEvent buy label=gold", "onEventObject view {n=2}", "onPageStart home", "onPageEnd home", "onProfileSignIn phone ", "onProfileSignOff"),
      logs("MobclickAgent"),
    )
    assertEquals(mapOf("deviceId" to UMConfigure.getUMIDString(host.activity)), call("getDeviceInfo").value)
  }

  @Test
  fun crashReportingLogsErrorsAndTheTestCrash() {
    call("initAPM")
    call("reportError", "TypeError", "x is undefined")
    call("setUserIdentifier", "u1")
    // reportError is logged as a throwable whose message names the error type and whose cause
    // carries the error message.
    val error = ShadowLog.getLogsForTag("UMCrash").first { it.msg == "custom log type=js_error" }.throwable
    assertEquals(listOf("JavaScript error: TypeError", "x is undefined"), listOf(error.message, error.cause!!.message))
    // triggerTestCrash resolves with null, and the crash is reported afterwards, so the loop polls
    // the log for up to 5 s.
    assertNull(call("triggerTestCrash").value)
    val deadline = System.currentTimeMillis() + 5_000
    while (ShadowLog.getLogsForTag("UMCrash").none { it.throwable?.message == "UMeng APM test crash" }) {
      check(System.currentTimeMillis() < deadline) { "the test crash was not reported" }
      Thread.sleep(10)
    }
    assertTrue("setUserIdentifier u1" in logs("UMCrash"))
  }

  @Test
  fun shareGoesToInstalledAppsOnly() {
    call("initShare", mapOf("wxAppId" to "wx1"))
    assertEquals(false, call("isInstalled", "weixin_circle").value)
    step("install", "com.tencent.mm")
    // weixin_circle counts as installed only once com.tencent.mm is installed.
    assertEquals(true, call("isInstalled", "weixin_circle").value)

    assertEquals(mapOf("success" to true, "platform" to "weixin", "stage" to "share"), call("shareText", "weixin", "hello").value)
    // Each share starts an activity, and nextStartedActivity takes them in the order they were
    // started.
    assertEquals("hello", shadowOf(host.activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    assertEquals(true, (call("shareWeb", mapOf("targetUrl" to "https://localhost/a", "title" to "A")).value as Map<*, *>)["success"])
    assertEquals("https://localhost/a", shadowOf(host.activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    val image = File(host.activity.cacheDir, "pic.png")
    step("image", image.path)
    assertEquals(mapOf("success" to true, "platform" to "weixin", "stage" to "shareImage"), call("shareImage", mapOf("imageUri" to "file://${image.path}")).value)
    assertEquals("content", shadowOf(host.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.scheme)

    // Share failures come back as a value with an error, not as rejections.
    assertEquals("QQ app is not installed", (call("shareText", "qq", "hello").value as Map<*, *>)["error"])
    assertEquals("Missing imageUri", (call("shareImage", mapOf("platform" to "weixin")).value as Map<*, *>)["error"])
    host.appContext.currentActivity = null
    // With no current activity, shareText answers success false.
    assertEquals(mapOf("success" to false, "error" to "No current activity"), call("shareText", "weixin", "hello").value)
  }

  @Test
  fun linksAreSentAndOnlyInstallLinksKept() {
    call("initLink")
    // Before there is any install link, initLink sends success false.
    assertEquals(false, events("onLinkReceived").single()["success"])
    step("installedFrom", "app://open/item?id=7&ref=mail")
    call("initLink")
    val installed = mapOf("success" to true, "url" to "app://open/item?id=7&ref=mail", "params" to mapOf("id" to "7", "ref" to "mail"))
    // An install link is reported with its full url and its query parameters.
    assertEquals(installed, events("onLinkReceived").last())
    call("openLink", "app://open/other?id=8")
    // A link opened later reports only its path, /other, while getInitialLink still answers the
    // install link.
    assertEquals(mapOf("success" to true, "url" to "/other", "params" to mapOf("id" to "8")), events("onLinkReceived").last())
    assertEquals(installed, call("getInitialLink").value)
    call("openLink", "mailto:someone")
    // A URI that is not a link is reported as an error.
    assertEquals("Not a link: mailto:someone", events("onLinkReceived").last()["error"])
  }

  @Test
  fun oneTapSignInShowsThePageAndAnswersTheToken() {
    // Before initVerify, accelerateLoginPage is rejected.
    assertEquals("UMENG_VERIFY_NOT_INIT", call("accelerateLoginPage", emptyMap<String, Any>()).code)
    call("initVerify", "secret")
    assertEquals(true, call("checkEnvAvailable").value)
    val pre = start("accelerateLoginPage", emptyMap<String, Any>())
    step("cellular", true)
    // accelerateLoginPage stays pending until the cellular step, then resolves with null.
    assertEquals(ExampleHost.Outcome(null), outcome(pre))

    val token = start("getVerifyToken", mapOf("buttonText" to "Go", "buttonColor" to "#FF0000"))
    // getVerifyToken stays pending while the login page is shown.
    assertNull(token.getNow(null))
    val views = views(host.activity.window.decorView)
    val checkbox = views.filterIsInstance<CheckBox>().single()
    val holder = checkbox.parent as android.view.View
    // The checkbox's holder is centred vertically in its RelativeLayout.
    assertTrue((holder.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.CENTER_VERTICAL] != 0)
    step("tap", "checkbox")
    host.advance(80)
    // After the checkbox tap and 80 ms, the login button takes buttonColor #FF0000 as the opaque
    // ARGB value 0xFFFF0000.
    assertEquals(0xFFFF0000.toInt(), (views.first { it is android.widget.Button && it !is CheckBox }.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
    step("tap", "login")
    val answer = outcome(token)!!.value as Map<*, *>
    // Tapping login resolves with a non-empty token and code 600000.
    assertEquals(listOf(true, 600000), listOf((answer["token"] as String).isNotEmpty(), answer["code"]))

    val dismissed = start("getVerifyToken", emptyMap<String, Any>())
    step("tap", "back")
    // A back tap rejects the pending token with UMENG_VERIFY_DISMISSED.
    assertEquals("UMENG_VERIFY_DISMISSED", outcome(dismissed)!!.code)
    assertEquals(ExampleHost.Outcome(null), call("quitLoginPage"))
    // quitLoginPage resolves with null, and afterwards no checkbox is left in the window.
    assertTrue(views(host.activity.window.decorView).none { it is CheckBox })
  }
}
