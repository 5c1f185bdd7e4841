package expo.modules.umeng

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.lordenia.bd.ExampleHost
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.umverify.UMVerifyHelper
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The rules the ExpoUmengFull jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class UmengRulesTest {
  private val host = ExampleHost()
  private val module = host.appContext.module("ExpoUmengFull") as UmengFullModule

  /** Keeps every settlement, where the host keeps only the first. */
  private class Recorder : Promise {
    val calls = mutableListOf<Any?>()

    override fun resolve(value: Any?) { calls += value }

    override fun reject(code: String, message: String?, cause: Throwable?) { calls += "$code: $message" }
  }

  @After
  fun tearDown() = host.destroy()

  @Test
  fun shareAndTokenResultsSettleOnce() {
    val share = Recorder()
    module.promiseShareListener(share, "qq").apply {
      onResult(SHARE_MEDIA.QQ)
      onError(SHARE_MEDIA.QQ, null)
      onCancel(SHARE_MEDIA.QQ)
    }
    assertEquals(listOf(mapOf("success" to true, "platform" to "qq", "stage" to "share")), share.calls)

    val token = Recorder()
    module.verifyTokenPromise = token
    VerifyTokenResultListener(module).apply {
      onTokenSuccess("""{"code":"600000","token":"t1"}""")
      onTokenSuccess("""{"code":"600000","token":"t2"}""")
      onTokenFailed("""{"code":"700000"}""")
    }
    assertEquals(listOf(mapOf("token" to "t1", "operator" to "", "code" to 600000)), token.calls)
  }

  @Test
  fun preLoginIsRejectedWhenReplacedOrTimedOut() {
    host.call("ExpoUmengFull", "initVerify", "secret")
    val first = host.start("ExpoUmengFull", "accelerateLoginPage", mapOf("timeoutMs" to 1000))
    val second = host.start("ExpoUmengFull", "accelerateLoginPage", mapOf("timeoutMs" to 1000))
    assertEquals("UMENG_VERIFY_ACCELERATE_REPLACED", first.getNow(null)?.code)
    host.advance(999)
    assertEquals(null, second.getNow(null))
    host.advance(1)
    assertEquals("UMENG_VERIFY_ACCELERATE_TIMEOUT", second.getNow(null)?.code)
  }

  @Test
  fun intermediateCodesLeaveTheTokenPendingAndCancelWaitsForThePage() {
    val token = Recorder()
    module.verifyTokenPromise = token
    val listener = VerifyTokenResultListener(module)
    listOf("600001", "700002", "700003", "700009").forEach { listener.onTokenFailed("""{"code":"$it"}""") }
    listener.onTokenFailed("""{"code":"700001","msg":"back"}""")
    assertEquals(emptyList<Any?>(), token.calls)
    host.advance(260)
    assertEquals(listOf("UMENG_VERIFY_CANCELLED: back (code=700001)"), token.calls)
  }

  @Test
  fun configFallsBackOnBadColoursAndNumbers() {
    val helper = UMVerifyHelper.getInstance(host.activity, null)
    fun navColor(value: Any) = (module.buildVerifyNavConfig(mapOf("navColor" to value), helper).view.background as ColorDrawable).color
    assertEquals(listOf(0xFF112233.toInt(), Color.WHITE, Color.WHITE), listOf(navColor("#112233"), navColor("blue-ish"), navColor(3)))
    fun buttonTextColor(value: Any) = module.buildVerifyUIConfig(mapOf("buttonTextColor" to value)).logBtnTextColors.defaultColor
    assertEquals(listOf(Color.GREEN, Color.WHITE), listOf(buttonTextColor("#00FF00"), buttonTextColor("blue-ish")))
    val timeouts = listOf(2500.9, 500, 60000, "8s").map { module.verifyTimeoutMs(mapOf("timeoutMs" to it), 8000) }
    assertEquals(listOf(2500, 1000, 30000, 8000), timeouts)
  }

  @Test
  fun vendorChannelsRegisterOnlyWithAllTheirCredentials() {
    host.metaData(
      mapOf(
        "com.huawei.hms.client.appid" to "appid=9",
        "org.android.agoo.xiaomi.app_id" to "appid=123",
        "org.android.agoo.xiaomi.app_key" to "appkey=456",
        "org.android.agoo.oppo.app_key" to "k",
      ),
    )
    host.call("ExpoUmengFull", "init", mapOf("appKey" to "k"))
    host.idle()
    val app = host.activity.packageName
    assertEquals(
      listOf("huawei push channel registered for $app", "xiaomi push channel registered for $app appId=123"),
      ShadowLog.getLogsForTag("agoo").map { it.msg },
    )
  }
}
