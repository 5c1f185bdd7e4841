package expo.modules.umeng

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.umeng.umverify.UMVerifyHelper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.android.agoo.fcm.FCMRegister
import org.android.agoo.honor.HonorRegister
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.json.JSONObject

private class NativeInitializeOptions(
  appKey: String,
  channel: String,
  isDebug: Boolean,
  encrypt: Boolean,
  enablePush: Boolean?,
  similarityType: Int,
  pageName: String?,
  shuntType: Int,
  firstSetSdkSwitch: Boolean?
) : Record {
  @Field
  val appKey: String = appKey

  @Field
  val channel: String = channel

  @Field
  val isDebug: Boolean = isDebug

  @Field
  val encrypt: Boolean = encrypt

  @Field
  val enablePush: Boolean? = enablePush

  @Field
  val similarityType: Int = similarityType

  @Field
  val pageName: String? = pageName

  @Field
  val shuntType: Int = shuntType

  @Field
  val firstSetSdkSwitch: Boolean? = firstSetSdkSwitch
}

private class NativePreLoginOptions(
  platform: String,
  timeout: Int
) : Record {
  @Field
  val platform: String = platform

  @Field
  val timeout: Int = timeout
}

private class NativeInitializeResult(
  initialized: Boolean
) : Record {
  @Field
  val initialized: Boolean = initialized
}

private class NativeEnableWakeAutostartResult(
  enabled: Boolean
) : Record {
  @Field
  val enabled: Boolean = enabled
}

private class NativeVerifyConfig(
  cornerRadius: Int?,
  backgroundColor: String?,
  statusBarHidden: Boolean?,
  tipsPage: String?,
  loginButton: NativeLoginButtonConfig?,
  logo: NativeLogoConfig?,
  tokenTimeout: Int?
) : Record {
  @Field
  val cornerRadius: Int? = cornerRadius

  @Field
  val backgroundColor: String? = backgroundColor

  @Field
  val statusBarHidden: Boolean? = statusBarHidden

  @Field
  val tipsPage: String? = tipsPage

  @Field
  val loginButton: NativeLoginButtonConfig? = loginButton

  @Field
  val logo: NativeLogoConfig? = logo

  @Field
  val tokenTimeout: Int? = tokenTimeout
}

private class NativeLoginButtonConfig(
  text: String?,
  textColor: String?,
  backgroundColor: String?,
  disabledBackgroundColor: String?,
  height: Int?,
  loadingSrc: String?,
  loadingWidth: Int?,
  loadingHeight: Int?,
  radius: Int?
) : Record {
  @Field
  val text: String? = text

  @Field
  val textColor: String? = textColor

  @Field
  val backgroundColor: String? = backgroundColor

  @Field
  val disabledBackgroundColor: String? = disabledBackgroundColor

  @Field
  val height: Int? = height

  @Field
  val loadingSrc: String? = loadingSrc

  @Field
  val loadingWidth: Int? = loadingWidth

  @Field
  val loadingHeight: Int? = loadingHeight

  @Field
  val radius: Int? = radius
}

private class NativeLogoConfig(
  src: String?,
  width: Int?,
  height: Int?
) : Record {
  @Field
  val src: String? = src

  @Field
  val width: Int? = width

  @Field
  val height: Int? = height
}

private class NativeShareAppOptions(
  platform: String,
  platformName: String?,
  appKey: String?,
  appId: String?,
  url: String?,
  image: String?,
  minAppId: String?,
  minAppPath: String?
) : Record {
  @Field
  val platform: String = platform

  @Field
  val platformName: String? = platformName

  @Field
  val appKey: String? = appKey

  @Field
  val appId: String? = appId

  @Field
  val url: String? = url

  @Field
  val image: String? = image

  @Field
  val minAppId: String? = minAppId

  @Field
  val minAppPath: String? = minAppPath
}

/**
 * Native Android bridge for Expo Modules.
 */
class UmengFullModule : Module() {
  private var pendingInitialNotification: Map<String, Any?>? = null
  private var pendingLink: Map<String, Any?>? = null
  private var pushHandlersRegistered = false
  private var verifyAcceleratePromise: Promise? = null
  private var verifyAccelerateTimeout: Runnable? = null
  private var verifyCellularCallback: ConnectivityManager.NetworkCallback? = null
  private var verifyEnvPromise: Promise? = null
  private var verifyHelper: UMVerifyHelper? = null
  private var verifyTokenPromise: Promise? = null
  private var verifyLoginButtonText = "本机号码一键登录"
  private var verifyLoginButtonColor = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor = Color.WHITE

  /**
   * Result codes are matched as strings, not numbers, so "600001" and 600001 are not equal here.
   */
  private val verifyIntermediateCodes = setOf(
    "600001",
    "700002",
    "700003",
    "700004",
    "700005",
    "700006",
    "700007",
    "700008",
    "700009"
  )

  private val verifyDismissCodes = setOf(
    "700000",
    "700010",
    "700020"
  )

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Timeouts in milliseconds: 8_000 is 8 s and 12_000 is 12 s. The settle delay is a Long.
   */
  private val verifyAccelerateTimeoutMs = 8_000
  private val verifyTokenTimeoutMs = 12_000
  private val verifyPageExitSettleMs = 280L

  /**
   * Throws IllegalStateException when the React context is gone. Every helper that needs a Context
   * depends on this.
   */
  private fun getContext(): Context {
    return appContext.reactContext ?: throw IllegalStateException("React context unavailable")
  }

  private fun getChannelProvider(): AndroidChannelProvider {
    return AndroidChannelProvider(getContext())
  }

  /**
   * Derived from the package name, so "com.example.app" gives
   * "com.example.app.umeng.fileprovider". FileProvider needs this to equal the authority declared
   * in the manifest.
   */
  private fun getDefaultFileProviderAuthority(): String {
    return "${getContext().packageName}.umeng.fileprovider"
  }

  private fun getCurrentActivity(): Activity? {
    return appContext.currentActivity
  }

  /**
   * On the main thread the block runs at once. From any other thread it is posted and runs later,
   * so the caller does not wait for it.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    mainHandler.post { block() }
  }

  /**
   * Builds the JS payload. If reading raw throws, it becomes null. A null extra becomes an empty
   * map, so "extra" is never null.
   */
  private fun umessageToPayload(msg: UMessage): Map<String, Any?> {
    val raw = try {
      msg.raw?.toString()
    } catch (_: Throwable) {
      null
    }
    val extraValue: Map<String, String> = msg.extra ?: emptyMap()
    return mapOf(
      "custom" to msg.custom,
      "extra" to extraValue,
      "title" to msg.title,
      "text" to msg.text,
      "msgId" to msg.msg_id,
      "displayType" to msg.display_type,
      "raw" to raw
    )
  }

  private fun registerPushHandlers() {
    // Guard so repeated calls do not install the handlers a second time. The flag is set before
    // any SDK call.
    if (pushHandlersRegistered) {
      return
    }
    pushHandlersRegistered = true
    val agent = PushAgent.getInstance(getContext())
    agent.setMessageHandler(object : UmengMessageHandler() {
      override fun dealWithCustomMessage(ctx: Context, msg: UMessage) {
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }

      override fun dealWithNotificationMessage(ctx: Context, msg: UMessage) {
        // The base handling runs first, then the same payload shape as custom messages is emitted.
        super.dealWithNotificationMessage(ctx, msg)
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }
    })
    agent.setNotificationClickHandler(object : UmengNotificationClickHandler() {
      private fun emitClick(msg: UMessage) {
        val payload: Map<String, Any?> = umessageToPayload(msg)
        // Also kept in pendingInitialNotification. A later click overwrites an earlier one, so
        // only the latest is held.
        pendingInitialNotification = payload
        sendEvent("onNotificationClick", mapOf("payload" to payload))
      }

      override fun openActivity(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun openUrl(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun launchApp(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun dealWithCustomAction(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }
    })
  }

  /**
   * Reads a string from the application's manifest meta-data, returning "" when the key is
   * missing. toString() also covers values the manifest stores as numbers. With a prefix,
   * "appid=12345" becomes "12345"; a value without the prefix comes back unchanged.
   */
  private fun manifestCredential(name: String, prefix: String? = null): String {
    val applicationInfo = getContext().packageManager.getApplicationInfo(getContext().packageName, PackageManager.GET_META_DATA)
    val rawValue = applicationInfo.metaData?.get(name)?.toString()?.trim().orEmpty()
    return if (prefix == null) rawValue else rawValue.removePrefix("$prefix=").trim()
  }

  /**
   * Catches Throwable, not just Exception, so an Error such as NoClassDefFoundError from an absent
   * vendor library is logged instead of stopping the remaining channels.
   */
  private fun registerVendorPushChannel(vendor: String, block: () -> Unit) {
    try {
      block()
    } catch (error: Throwable) {
      Log.w("ExpoUmengFull", "Vendor push registration failed for $vendor", error)
    }
  }

  private fun registerVendorPushChannels() {
    registerVendorPushChannel("fcm") {
      // getIdentifier returns 0 when no google_app_id string resource exists, so FCM is only
      // registered when that resource is present.
      val googleAppId = getContext().resources.getIdentifier("google_app_id", "string", getContext().packageName)
      if (googleAppId != 0) {
        FCMRegister.register(getContext())
      }
    }
    // Each vendor registers only when all of its manifest credentials are non-empty. A missing key
    // leaves that channel out without an error.
    registerVendorPushChannel("huawei") {
      val appId = manifestCredential("com.huawei.hms.client.appid", "appid")
      if (appId.isNotEmpty()) {
        HuaWeiRegister.register(getContext())
      }
    }
    registerVendorPushChannel("honor") {
      val appId = manifestCredential("com.hihonor.push.app_id")
      if (appId.isNotEmpty()) {
        HonorRegister.register(getContext())
      }
    }
    registerVendorPushChannel("xiaomi") {
      val appId = manifestCredential("org.android.agoo.xiaomi.app_id", "appid")
      val appKey = manifestCredential("org.android.agoo.xiaomi.app_key", "appkey")
      if (appId.isNotEmpty() && appKey.isNotEmpty()) {
        MiPushRegistar.register(getContext(), appId, appKey)
      }
    }
    registerVendorPushChannel("oppo") {
      val appKey = manifestCredential("org.android.agoo.oppo.app_key")
      val appSecret = manifestCredential("org.android.agoo.oppo.app_secret")
      if (appKey.isNotEmpty() && appSecret.isNotEmpty()) {
        OppoRegister.register(getContext(), appKey, appSecret)
      }
    }
    registerVendorPushChannel("vivo") {
      val appId = manifestCredential("com.vivo.push.app_id")
      val apiKey = manifestCredential("com.vivo.push.api_key")
      if (appId.isNotEmpty() && apiKey.isNotEmpty()) {
        VivoRegister.register(getContext())
      }
    }
    registerVendorPushChannel("meizu") {
      val appId = manifestCredential("org.android.agoo.meizu.app_id", "appid")
      val appKey = manifestCredential("org.android.agoo.meizu.app_key", "appkey")
      if (appId.isNotEmpty() && appKey.isNotEmpty()) {
        MeizuRegister.register(getContext(), appId, appKey)
      }
    }
  }
}
