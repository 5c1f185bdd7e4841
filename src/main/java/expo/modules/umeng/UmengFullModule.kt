/*
 * Bridges the Umeng analytics, push, crash, social share, deep link and one-tap verify SDKs to
 * JavaScript as an Expo module. definition() maps each JS function to SDK calls, and results
 * return either through the promise or through the declared events. SDK listeners store
 * notification-click and link payloads in fields that the getInitial* functions read later. The
 * verify flow keeps a pending promise, a timeout runnable and a cellular network request in shared
 * fields; each settle path compares promise identity, clears the fields and cancels the rest, so
 * the first outcome wins and later callbacks do nothing. buildVerifyUIConfig also records the
 * login button's label and colors, and applyVerifyLoginButtonState later uses that label to find
 * the button and restyle it.
 */
package expo.modules.umeng

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.tencent.tauth.Tencent
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.umcrash.UMCrash
import com.umeng.umlink.MobclickLink
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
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

  /**
   * Nullable, so an omitted key can be told apart from an explicit false.
   */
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

/**
 * Record with a required platform string and an Int timeout, both read from the JS object by key.
 */
private class NativePreLoginOptions(
  platform: String,
  timeout: Int
) : Record {
  @Field
  val platform: String = platform

  @Field
  val timeout: Int = timeout
}

/**
 * Single-flag result record that is returned to JS as an object with one initialized key.
 */
private class NativeInitializeResult(
  initialized: Boolean
) : Record {
  @Field
  val initialized: Boolean = initialized
}

/**
 * Single-flag result record that is returned to JS as an object with one enabled key.
 */
private class NativeEnableWakeAutostartResult(
  enabled: Boolean
) : Record {
  @Field
  val enabled: Boolean = enabled
}

/**
 * Verify page options. Every field is optional, and loginButton and logo are converted from nested
 * JS objects into their own Record types.
 */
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

/**
 * Every property is nullable, so a partial button object from JS still converts. Colors stay as
 * raw strings in this record.
 */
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

/**
 * Optional logo source and size; any of the three may be null.
 */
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

/**
 * Share-app options. Only platform is required; every other key may be left out.
 */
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
  // Notification click payload kept for getInitialNotification (cold-start detection)
  private var pendingInitialNotification: Map<String, Any?>? = null

  // Last deep link payload, returned by getInitialLink
  internal var pendingLink: Map<String, Any?>? = null
  /**
   * Guards registerPushHandlers. The flag is set before the handlers are installed, so even a call
   * that throws partway through blocks every later attempt on this module instance.
   */
  private var pushHandlersRegistered = false
  /**
   * Identity of the pending accelerateLoginPage promise. Listeners compare against it with !== and
   * drop results that belong to a replaced promise.
   */
  internal var verifyAcceleratePromise: Promise? = null
  /**
   * Timeout runnable posted on mainHandler for the pending acceleration. Every settle path removes
   * it from the handler and nulls it.
   */
  internal var verifyAccelerateTimeout: Runnable? = null
  /**
   * The cellular NetworkCallback currently registered. Replacing it or setting it to null makes
   * callbacks from earlier requests fail their identity check.
   */
  private var verifyCellularCallback: ConnectivityManager.NetworkCallback? = null
  internal var verifyEnvPromise: Promise? = null
  internal var verifyHelper: UMVerifyHelper? = null
  // Pending verify promise; cleared as soon as it is rejected.
  var verifyTokenPromise: Promise? = null
  /**
   * Login button label and colors as last set by buildVerifyUIConfig. applyVerifyLoginButtonState
   * finds the button by exact text match on this label, so it must equal the text given to
   * setLogBtnText.
   */
  private var verifyLoginButtonText = "本机号码一键登录"
  private var verifyLoginButtonColor = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor = Color.WHITE

  /**
   * SDK result codes matched as exact strings. This set has no code in common with
   * verifyDismissCodes.
   */
  internal val verifyIntermediateCodes = setOf(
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

  internal val verifyDismissCodes = setOf(
    "700000",
    "700010",
    "700020"
  )

  /**
   * Handler bound to the main looper. It carries posted SDK calls, timeouts and delayed
   * rejections.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Durations in milliseconds. The settle delay is a Long, so it fits the Long delay parameters of
   * dismissVerifyPage and rejectVerifyPromise directly.
   */
  internal val verifyAccelerateTimeoutMs = 8_000
  internal val verifyTokenTimeoutMs = 12_000
  internal val verifyPageExitSettleMs = 280L

  /**
   * Throws IllegalStateException when the React context is gone, so every function that touches
   * context fails with that exception rather than getting null.
   */
  internal val context: Context
    get() {
      return appContext.reactContext ?: throw IllegalStateException("React context unavailable")
    }

  /**
   * Creates a new AndroidChannelProvider on every access; no instance is cached.
   */
  private val channelProvider: AndroidChannelProvider
    get() {
      return AndroidChannelProvider(context)
    }

  /**
   * Default share file-provider authority, built from the package name. For example, package
   * com.example.app gives com.example.app.umeng.fileprovider. initShare uses it when the config
   * gives none or a blank one.
   */
  private val defaultFileProviderAuthority: String
    get() {
      return "${context.packageName}.umeng.fileprovider"
    }

  /**
   * Null when no activity is in front. Share and button-styling paths check for null before using
   * it.
   */
  internal val currentActivity: Activity?
    get() {
      return appContext.currentActivity
    }

  /**
   * On the main thread the block runs inline and finishes before this call returns. From any other
   * thread it is posted, so it runs later and the caller does not wait for it.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    mainHandler.post { block() }
  }

  /**
   * Turns an SDK message into a JS-friendly map. The toString on raw is guarded so a failing
   * serialization gives null instead of aborting, and a null extra becomes an empty map.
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

  /**
   * Installs the SDK message and click handlers once. Later calls return at once because of
   * pushHandlersRegistered.
   */
  internal fun registerPushHandlers() {
    if (pushHandlersRegistered) {
      return
    }
    pushHandlersRegistered = true
    val agent = PushAgent.getInstance(context)
    agent.setMessageHandler(object : UmengMessageHandler() {
      override fun dealWithCustomMessage(ctx: Context, msg: UMessage) {
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }

      // super is called before the event is sent, so the SDK's own notification handling still
      // runs first.
      override fun dealWithNotificationMessage(ctx: Context, msg: UMessage) {
        super.dealWithNotificationMessage(ctx, msg)
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }
    })
    // All four click routes (activity, URL, app launch, custom action) go through emitClick. Each
    // one stores the payload for getInitialNotification and sends onNotificationClick.
    agent.setNotificationClickHandler(object : UmengNotificationClickHandler() {
      private fun emitClick(msg: UMessage) {
        val payload: Map<String, Any?> = umessageToPayload(msg)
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
   * Reads a manifest meta-data value through get().toString(), which also accepts values the
   * manifest parser stored as numbers. A missing key or missing metaData gives "". With a prefix,
   * a value such as "appid=123" becomes "123".
   */
  private fun manifestCredential(name: String, prefix: String? = null): String {
    val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val rawValue = applicationInfo.metaData?.get(name)?.toString()?.trim().orEmpty()
    return if (prefix == null) rawValue else rawValue.removePrefix("$prefix=").trim()
  }

  /**
   * Runs one vendor's registration and logs any throwable as a warning. A failure for one vendor
   * therefore does not stop the vendors that follow.
   */
  private fun registerVendorPushChannel(vendor: String, block: () -> Unit) {
    try {
      block()
    } catch (error: Throwable) {
      Log.w("ExpoUmengFull", "Vendor push registration failed for $vendor", error)
    }
  }

  /**
   * Tries every vendor in a fixed order. Each one registers only when the credentials it needs are
   * non-empty; a vendor with no manifest entries is skipped without error.
   */
  internal fun registerVendorPushChannels() {
    registerVendorPushChannel("fcm") {
      // getIdentifier returns 0 when the app has no google_app_id string resource, so FCM
      // registration is skipped in that case.
      val googleAppId = context.resources.getIdentifier("google_app_id", "string", context.packageName)
      if (googleAppId != 0) {
        FCMRegister.register(context)
      }
    }
    registerVendorPushChannel("huawei") {
      val appId = manifestCredential("com.huawei.hms.client.appid", "appid")
      if (appId.isNotEmpty()) {
        HuaWeiRegister.register(context)
      }
    }
    registerVendorPushChannel("honor") {
      val appId = manifestCredential("com.hihonor.push.app_id")
      if (appId.isNotEmpty()) {
        HonorRegister.register(context)
      }
    }
    registerVendorPushChannel("xiaomi") {
      val appId = manifestCredential("org.android.agoo.xiaomi.app_id", "appid")
      val appKey = manifestCredential("org.android.agoo.xiaomi.app_key", "appkey")
      if (appId.isNotEmpty() && appKey.isNotEmpty()) {
        MiPushRegistar.register(context, appId, appKey)
      }
    }
    registerVendorPushChannel("oppo") {
      val appKey = manifestCredential("org.android.agoo.oppo.app_key")
      val appSecret = manifestCredential("org.android.agoo.oppo.app_secret")
      if (appKey.isNotEmpty() && appSecret.isNotEmpty()) {
        OppoRegister.register(context, appKey, appSecret)
      }
    }
    registerVendorPushChannel("vivo") {
      val appId = manifestCredential("com.vivo.push.app_id")
      val apiKey = manifestCredential("com.vivo.push.api_key")
      if (appId.isNotEmpty() && apiKey.isNotEmpty()) {
        VivoRegister.register(context)
      }
    }
    registerVendorPushChannel("meizu") {
      val appId = manifestCredential("org.android.agoo.meizu.app_id", "appid")
      val appKey = manifestCredential("org.android.agoo.meizu.app_key", "appkey")
      if (appId.isNotEmpty() && appKey.isNotEmpty()) {
        MeizuRegister.register(context, appId, appKey)
      }
    }
  }

  /**
   * Every function below resolves or rejects through the Promise it receives. Some functions hand
   * that promise to a listener or a posted action and return before it settles.
   */
  override fun definition() = ModuleDefinition {
    Name("ExpoUmengFull")

    // Every name passed to sendEvent in this class must be declared here.
    Events("onPushToken", "onPushMessage", "onNotificationClick", "onLinkReceived")

    // MARK: - Module Lifecycle

    AsyncFunction("preInit") { appKey: String, channel: String, promise: Promise ->
      UMConfigure.preInit(context, appKey, channelProvider.resolve(channel))
      promise.resolve(null)
    }

    // A missing appKey becomes "", a missing debug flag means false, and pushSecret may be null;
    // all three are passed to the SDK as they are.
    AsyncFunction("init") { config: Map<String, Any?>, promise: Promise ->
      val appKey = config["appKey"] as? String ?: ""
      val channel = channelProvider.resolve(config["channel"] as? String)
      val pushSecret = config["pushSecret"] as? String
      val debugMode = config["debug"] as? Boolean ?: false

      // Log output follows the debug flag
      UMConfigure.setLogEnabled(debugMode)
      // Called after setLogEnabled, so logging during init already follows debugMode.
      UMConfigure.init(
        context,
        appKey,
        channel,
        UMConfigure.DEVICE_TYPE_PHONE,
        pushSecret
      )

      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

      runOnMain(PushAppStartAction(this@UmengFullModule, PushAgent.getInstance(context)))
      promise.resolve(null)
    }

    AsyncFunction("getChannel") { promise: Promise ->
      promise.resolve(channelProvider.resolve())
    }

    AsyncFunction("submitPolicyGrantResult") { granted: Boolean, promise: Promise ->
      UMConfigure.submitPolicyGrantResult(context, granted)
      promise.resolve(null)
    }

    // MARK: - Push Notification

    AsyncFunction("registerPush") { promise: Promise ->
      val pushAgent = PushAgent.getInstance(context)
      // The token reaches JS only through the onPushToken event. The promise resolves right
      // after register is called, without waiting for a result. A failure sends the same event
      // with an empty token and the error.
      pushAgent.register(PushTokenCallback(this@UmengFullModule))
      // Register MessageHandler and NotificationClickHandler on main thread
      runOnMain(RegisterPushHandlersAction(this@UmengFullModule))
      promise.resolve(null)
    }

    AsyncFunction("getDeviceToken") { promise: Promise ->
      val pushAgent = PushAgent.getInstance(context)
      // registrationId can be null before registration finishes; JS then receives an empty token
      // string.
      val token = pushAgent.registrationId
      promise.resolve(mapOf("token" to (token ?: "")))
    }

    // Read-once: the stored payload is cleared, so a second call returns null until another
    // notification click stores a new one.
    AsyncFunction("getInitialNotification") { promise: Promise ->
      val notification = pendingInitialNotification
      pendingInitialNotification = null
      promise.resolve(if (notification != null) mapOf("payload" to notification) else null)
    }

    // The SDK's success flag and message are the result; a failure resolves with success false
    // and the promise never rejects.
    AsyncFunction("bindAlias") { alias: String, aliasType: String, promise: Promise ->
      PushAgent.getInstance(context).addAlias(
        alias,
        aliasType,
        BindAliasCallback(promise)
      )
    }

    AsyncFunction("unbindAlias") { alias: String, aliasType: String, promise: Promise ->
      PushAgent.getInstance(context).deleteAlias(alias, aliasType, UnbindAliasCallback(promise))
    }

    // MARK: - Analytics

    AsyncFunction("onEvent") { eventId: String, label: String?, promise: Promise ->
      if (!label.isNullOrEmpty()) {
        MobclickAgent.onEvent(context, eventId, label)
      } else {
        MobclickAgent.onEvent(context, eventId)
      }
      promise.resolve(null)
    }

    AsyncFunction("onEventWithMap") { eventId: String, props: Map<String, Any?>, promise: Promise ->
      val javaMap = props.mapValues { it.value?.toString() ?: "" }
      MobclickAgent.onEventObject(context, eventId, javaMap)
      promise.resolve(null)
    }

    AsyncFunction("onPageStart") { pageName: String, promise: Promise ->
      MobclickAgent.onPageStart(pageName)
      promise.resolve(null)
    }

    AsyncFunction("onPageEnd") { pageName: String, promise: Promise ->
      MobclickAgent.onPageEnd(pageName)
      promise.resolve(null)
    }

    // A null name is sent as an empty string.
    AsyncFunction("signIn") { provider: String, name: String?, promise: Promise ->
      MobclickAgent.onProfileSignIn(provider, name ?: "")
      promise.resolve(null)
    }

    AsyncFunction("signOut") { promise: Promise ->
      SignOffProfileFunction()(emptyArray(), promise)
    }

    AsyncFunction("getDeviceInfo") { promise: Promise ->
      val umid = UMConfigure.getUMIDString(context)
      promise.resolve(mapOf("deviceId" to (umid ?: "")))
    }

    // MARK: - APM / Crash

    AsyncFunction("initAPM") { promise: Promise ->
      EnableKillProcessFunction()(emptyArray(), promise)
    }

    // The JS error name goes into the outer Throwable's message and the JS message into its cause.
    // The log is tagged js_error.
    AsyncFunction("reportError") { name: String, message: String, promise: Promise ->
      UMCrash.generateCustomLog(
        Throwable("JavaScript error: $name", Throwable(message)),
        "js_error"
      )
      promise.resolve(null)
    }

    AsyncFunction("setUserIdentifier") { userId: String, promise: Promise ->
      UMCrash.setUserIdentifier(userId)
      promise.resolve(null)
    }

    AsyncFunction("triggerTestCrash") { promise: Promise ->
      // Thrown on a thread of its own so it is not caught by the function call; the promise
      // resolves before that thread starts.
      StartThreadFunction()(emptyArray(), promise)
    }

    // MARK: - Social Share

    AsyncFunction("initShare") { config: Map<String, Any?>, promise: Promise ->
      val isPrivacyAgreed = config["privacyPermissionGranted"] as? Boolean ?: false
      Tencent.setIsPermissionGranted(isPrivacyAgreed)

      // Each platform is configured only when its id or key is a string. A missing secret is
      // passed as "".
      val wechatAppId = config["wxAppId"] as? String
      if (wechatAppId != null) {
        PlatformConfig.setWeixin(wechatAppId, config["wxAppSecret"] as? String ?: "")
      }
      val qqAppId = config["qqAppId"] as? String
      if (qqAppId != null) {
        PlatformConfig.setQQZone(qqAppId, config["qqAppKey"] as? String ?: "")
      }
      val sinaAppKey = config["sinaAppKey"] as? String
      if (sinaAppKey != null) {
        PlatformConfig.setSinaWeibo(
          sinaAppKey,
          config["sinaAppSecret"] as? String ?: "",
          config["sinaRedirectUrl"] as? String ?: "https://sns.whalecloud.com"
        )
      }

      // A blank or missing fileProvider falls back to defaultFileProviderAuthority, and that one
      // authority is set for all three platforms.
      val fileProvider = (config["fileProvider"] as? String)?.takeIf { it.isNotBlank() } ?: defaultFileProviderAuthority
      PlatformConfig.setWXFileProvider(fileProvider)
      PlatformConfig.setQQFileProvider(fileProvider)
      PlatformConfig.setSinaFileProvider(fileProvider)
      promise.resolve(null)
    }

    // With no current activity this resolves false and does not probe. weixin_circle is probed as
    // WEIXIN through toInstallProbeShareMedia.
    AsyncFunction("isInstalled") { platform: String, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      promise.resolve(UMShareAPI.get(context).isInstall(activity, toInstallProbeShareMedia(platform)))
    }

    // Missing fields fall back to platform weixin and empty strings, and a thumbnail is attached
    // only when thumbUrl is non-empty. Failures resolve a success:false map instead of rejecting.
    AsyncFunction("shareWeb") { config: Map<String, Any?>, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(mapOf("success" to false, "error" to "No current activity"))
        return@AsyncFunction
      }

      val platform = config["platform"] as? String ?: "weixin"
      val title = config["title"] as? String ?: ""
      val description = config["description"] as? String ?: ""
      val targetUrl = config["targetUrl"] as? String ?: ""
      val thumbUrl = config["thumbUrl"] as? String

      val web = UMWeb(targetUrl)
      web.title = title
      web.description = description
      if (!thumbUrl.isNullOrEmpty()) {
        web.setThumb(UMImage(activity, thumbUrl))
      }

      // The promise is resolved only from the share listener, never right after share(), or by
      // tryShare when share() throws. onStart is ignored; a cancel reports "User cancelled".
      activity.runOnUiThread(ShareWebRunnable(this@UmengFullModule, promise, activity, platform, web))
    }

    AsyncFunction("shareText") { platform: String, text: String, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(mapOf("success" to false, "error" to "No current activity"))
        return@AsyncFunction
      }

      activity.runOnUiThread(ShareTextRunnable(this@UmengFullModule, promise, activity, platform, text))
    }

    AsyncFunction("shareImage") { config: Map<String, Any?>, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(mapOf("success" to false, "error" to "No current activity"))
        return@AsyncFunction
      }

      val platform = config["platform"] as? String ?: "weixin"
      val inputUri = config["imageUri"] as? String ?: ""
      if (inputUri.isBlank()) {
        promise.resolve(mapOf("success" to false, "error" to "Missing imageUri"))
        return@AsyncFunction
      }

      val image = if (inputUri.startsWith("file://") || inputUri.startsWith("/")) {
        val filePath = if (inputUri.startsWith("file://")) {
          Uri.parse(inputUri).path ?: inputUri.removePrefix("file://")
        } else {
          inputUri
        }
        val imageFile = File(filePath)
        if (!imageFile.exists()) {
          promise.resolve(mapOf("success" to false, "error" to "Image file not found"))
          return@AsyncFunction
        }

        // The image is decoded so that no side exceeds 2048 px, and a separate thumbnail of
        // roughly 160 px is attached when it decodes.
        val bitmap = decodeShareBitmap(imageFile)
        if (bitmap == null) {
          promise.resolve(mapOf("success" to false, "error" to "Image file cannot be decoded"))
          return@AsyncFunction
        }

        UMImage(activity, bitmap).apply {
          createShareThumbnail(activity, imageFile)?.let { setThumb(it) }
        }
      } else {
        // Non-file URIs are not checked here; UMImage receives the raw string.
        UMImage(activity, inputUri)
      }

      activity.runOnUiThread(ShareImageRunnable(this@UmengFullModule, promise, platform, activity, image))
    }

    // MARK: - Universal Link

    AsyncFunction("initLink") { promise: Promise ->
      // Register callback for deferred deep links (install params)
      // The listener stores each link in pendingLink before sending it; errors are only sent.
      // The promise resolves as soon as the listener is registered, not when a link arrives.
      MobclickLink.getInstallParams(context, InitLinkListener(this@UmengFullModule))
      promise.resolve(null)
    }

    // Unlike getInitialNotification, this does not clear pendingLink, so repeated calls return the
    // same link.
    AsyncFunction("getInitialLink") { promise: Promise ->
      promise.resolve(pendingLink)
    }

    // Resolves right after the URI is handed to the SDK. Any result reaches JS through
    // OpenLinkListener, not through this promise.
    AsyncFunction("openLink") { uriString: String, promise: Promise ->
      MobclickLink.handleUMLinkURI(context, Uri.parse(uriString), OpenLinkListener(this@UmengFullModule))
      promise.resolve(null)
    }

    // MARK: - Verify / One Click Login

    AsyncFunction("initVerify") { authSecret: String, promise: Promise ->
      runOnMain(VerifyInitAction(this@UmengFullModule, authSecret, promise))
    }

    AsyncFunction("checkEnvAvailable") { promise: Promise ->
      // Availability is reported through the token listener
      runOnMain(VerifyEnvCheckAction(this@UmengFullModule, promise))
    }

    // The promise is handed to an action run via runOnMain; that action settles it, not this
    // block.
    AsyncFunction("accelerateLoginPage") { config: Map<String, Any>, promise: Promise ->
      runOnMain(AccelerateLoginPageAction(this@UmengFullModule, promise, config))
    }

    AsyncFunction("getVerifyToken") { config: Map<String, Any>, promise: Promise ->
      runOnMain(LoginTokenAction(this@UmengFullModule, promise, config))
    }

    AsyncFunction("quitLoginPage") { promise: Promise ->
      runOnMain(DismissVerifyPageAction(this@UmengFullModule, promise))
    }

    // Forwards activity results to the share SDK so that share flows which return through an
    // activity result can finish.
    OnActivityResult { activity, payload ->
      UMShareAPI.get(activity).onActivityResult(
        payload.requestCode,
        payload.resultCode,
        payload.data,
      )
    }
  }

  /**
   * Does nothing unless promise is still the pending acceleration. Each listener callback checks
   * that identity again, then clears the promise and the timeout before settling, so a late
   * timeout or a duplicate callback has no effect.
   */
  internal fun startVerifyAcceleration(helper: UMVerifyHelper, timeoutMs: Int, promise: Promise) {
    if (verifyAcceleratePromise !== promise) return

    try {
      helper.accelerateLoginPage(timeoutMs, object : UMPreLoginResultListener {
        override fun onTokenSuccess(ret: String) {
          if (verifyAcceleratePromise !== promise) return
          verifyAcceleratePromise = null
          verifyAccelerateTimeout?.let(mainHandler::removeCallbacks)
          verifyAccelerateTimeout = null
          Log.d("AuthSDK", "accelerateLoginPage succeeded")
          promise.resolve(null)
        }

        override fun onTokenFailed(ret: String, msg: String) {
          if (verifyAcceleratePromise !== promise) return
          verifyAcceleratePromise = null
          verifyAccelerateTimeout?.let(mainHandler::removeCallbacks)
          verifyAccelerateTimeout = null

          // ret may not be valid JSON; a parse failure leaves errorInfo null, and the code is then
          // logged as unknown.
          val errorInfo = try {
            UMTokenRet.fromJson(ret)
          } catch (_: Throwable) {
            null
          }
          val code = errorInfo?.code.orEmpty()
          // Message priority: the listener's msg if not blank, then the parsed msg if not blank,
          // then a fixed fallback. The code is only logged and is not put in the rejection.
          val message = msg.ifBlank {
            errorInfo?.msg?.takeIf { it.isNotBlank() } ?: "Pre-login request failed"
          }
          Log.w("AuthSDK", "accelerateLoginPage failed code=${code.ifBlank { "unknown" }} message=$message")
          promise.reject("UMENG_VERIFY_ACCELERATE_FAILED", message, null)
        }
      })
    } catch (t: Throwable) {
      // A synchronous throw from accelerateLoginPage settles the promise through
      // failVerifyAcceleration, which also releases the cellular request.
      failVerifyAcceleration(promise, t.message ?: "Pre-login request failed", t)
    }
  }

  /**
   * Idempotent per promise: whichever of the listener, the timeout or the network failure arrives
   * first settles it, and the others find the identity changed and return.
   */
  internal fun failVerifyAcceleration(
    promise: Promise,
    message: String,
    cause: Throwable? = null
  ) {
    if (verifyAcceleratePromise !== promise) return
    verifyAcceleratePromise = null
    verifyAccelerateTimeout?.let(mainHandler::removeCallbacks)
    verifyAccelerateTimeout = null
    releaseVerifyCellularNetwork()
    promise.reject("UMENG_VERIFY_ACCELERATE_FAILED", message, cause)
  }

  /**
   * Releases any earlier request first, so at most one cellular callback is live. onAvailable is
   * delivered at most once per request and always on the main thread.
   */
  internal fun holdVerifyCellularNetwork(onAvailable: () -> Unit) {
    releaseVerifyCellularNetwork()
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Captured by the callback; stops repeated onAvailable calls, for example for a second
    // matching network, from running the action again.
    var delivered = false
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        runOnMain {
          // Inside the posted lambda, this is the NetworkCallback, so a callback that was replaced
          // or released is ignored.
          if (verifyCellularCallback !== this || delivered) return@runOnMain
          delivered = true
          Log.d("AuthSDK", "verify cellular network acquired netId=$network")
          onAvailable()
        }
      }

      // Fails only an acceleration that is still pending; when nothing is pending the event is
      // ignored.
      override fun onUnavailable() {
        runOnMain {
          if (verifyCellularCallback !== this) return@runOnMain
          val promise = verifyAcceleratePromise ?: return@runOnMain
          failVerifyAcceleration(promise, "Cellular network unavailable")
        }
      }
    }
    verifyCellularCallback = callback
    cm.requestNetwork(
      NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build(),
      callback
    )
  }

  /**
   * The field is cleared before unregistering, so callbacks already in flight fail their identity
   * check. runCatching swallows errors from unregistering, such as for a callback that is no
   * longer registered.
   */
  internal fun releaseVerifyCellularNetwork() {
    val callback = verifyCellularCallback ?: return
    verifyCellularCallback = null
    runCatching {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      cm.unregisterNetworkCallback(callback)
    }
  }

  private fun configString(config: Map<String, Any?>, key: String, default: String): String {
    return config[key] as? String ?: default
  }

  private fun configBoolean(config: Map<String, Any?>, key: String, default: Boolean): Boolean {
    return config[key] as? Boolean ?: default
  }

  /**
   * Accepts any Number and truncates it. For example, 22.7 gives 22, and a non-number or missing
   * key gives the default.
   */
  private fun configInt(config: Map<String, Any?>, key: String, default: Int): Int {
    return (config[key] as? Number)?.toInt() ?: default
  }

  /**
   * Only strings are parsed; an unparseable string such as "#12" and any non-string value both
   * give the default.
   */
  private fun configColor(config: Map<String, Any?>, key: String, default: Int): Int {
    return (config[key] as? String)?.let {
      try {
        Color.parseColor(it)
      } catch (_: Exception) {
        default
      }
    } ?: default
  }

  // Bottom navigation bar inset of the current activity, in dp.
  private fun safeBottomInsetDp(module: UmengFullModule): Int {
    // Pixel inset divided by density and truncated. For example, 126 px at density 3 gives 42 dp,
    // and with no activity or no insets the result is 0.
    val density = module.context.resources.displayMetrics.density
    val bottomInset = module.currentActivity
      ?.window
      ?.decorView
      ?.rootWindowInsets
      ?.let { insets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        } else {
          @Suppress("DEPRECATION")
          insets.systemWindowInsetBottom
        }
      }
      ?: 0
    return (bottomInset / density).toInt()
  }

  /**
   * Besides building the config, this overwrites the stored login button label and colors, so it
   * should run before applyVerifyLoginButtonState for the matching page.
   */
  internal fun buildVerifyUIConfig(config: Map<String, Any?>): UMAuthUIConfig {
    // Half-screen layout is used only when presentation is exactly "halfScreen"; any other value
    // gives full screen.
    val halfScreen = config["presentation"] == "halfScreen"
    val backgroundColor = configColor(config, "backgroundColor", Color.WHITE)
    // navColor defaults to the page background, so a config without navColor gives a seamless
    // header.
    val navColor = configColor(config, "navColor", backgroundColor)
    val navTitleColor = configColor(config, "navTitleColor", Color.parseColor("#222222"))
    val numberColor = configColor(config, "numberColor", Color.parseColor("#222222"))
    val buttonTextColor = configColor(config, "buttonTextColor", Color.WHITE)
    val buttonColor = configColor(config, "buttonColor", Color.parseColor("#007AFF"))
    val buttonDisabledColor = configColor(config, "buttonDisabledColor", Color.parseColor("#D1D5DB"))
    val buttonHighlightedColor = configColor(config, "buttonHighlightedColor", Color.parseColor("#006AD9"))
    val switchButtonColor = configColor(config, "switchButtonColor", Color.parseColor("#7A7F87"))
    val privacyTextColor = configColor(config, "privacyTextColor", Color.parseColor("#999999"))
    val privacyLinkColor = configColor(config, "privacyLinkColor", Color.parseColor("#007AFF"))
    val buttonRadius = if (halfScreen) 12f else 13f
    // StateListDrawable uses the first state set that matches, so the order matters. A pressed
    // button shows the highlighted color, checked, selected or activated shows buttonColor, and an
    // enabled button in none of those states falls to the empty set and shows buttonDisabledColor.
    val buttonDrawable = StateListDrawable().apply {
      addState(
        intArrayOf(android.R.attr.state_checked),
        roundedDrawable(this@UmengFullModule, buttonColor, buttonRadius)
      )
      addState(
        intArrayOf(android.R.attr.state_selected),
        roundedDrawable(this@UmengFullModule, buttonColor, buttonRadius)
      )
      addState(
        intArrayOf(android.R.attr.state_activated),
        roundedDrawable(this@UmengFullModule, buttonColor, buttonRadius)
      )
      addState(
        intArrayOf(android.R.attr.state_pressed),
        roundedDrawable(this@UmengFullModule, buttonHighlightedColor, buttonRadius)
      )
      addState(
        intArrayOf(-android.R.attr.state_enabled),
        roundedDrawable(this@UmengFullModule, buttonDisabledColor, buttonRadius)
      )
      addState(
        intArrayOf(),
        roundedDrawable(this@UmengFullModule, buttonDisabledColor, buttonRadius)
      )
    }
    // Disabled text is always white; any other state uses buttonTextColor.
    val buttonTextColors = ColorStateList(
      arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf()
      ),
      intArrayOf(Color.WHITE, buttonTextColor)
    )
    // Stored so applyVerifyLoginButtonState can find the button by this exact label and paint it
    // with these colors.
    verifyLoginButtonText = configString(config, "buttonText", "本机号码一键登录")
    verifyLoginButtonColor = buttonColor
    verifyLoginButtonDisabledColor = buttonDisabledColor
    verifyLoginButtonTextColor = buttonTextColor

    return UMAuthUIConfig.Builder()
      .setStatusBarColor(navColor)
      .setStatusBarHidden(false)
      .setStatusBarUIFlag(0)
      .setLightColor(true)
      .setPageBackgroundDrawable(
        if (halfScreen) halfScreenDrawable(this, backgroundColor) else roundedDrawable(this, backgroundColor, 0f)
      )
      .setNavColor(if (halfScreen) Color.TRANSPARENT else navColor)
      .setNavHidden(!halfScreen)
      .setNavText("")
      .setNavTextColor(navTitleColor)
      .setNavTextSize(17)
      .setNavReturnHidden(true)
      .setAuthPageActIn("umeng_auth_slide_in_up", "umeng_auth_hold")
      .setAuthPageActOut("umeng_auth_hold", "umeng_auth_slide_out_down")
      .setWebViewStatusBarColor(navColor)
      .setNumberColor(numberColor)
      .setNumberSize(if (halfScreen) 24 else configInt(config, "numberSize", 22))
      .setNumberTypeface(Typeface.DEFAULT_BOLD)
      .setLogBtnText(verifyLoginButtonText)
      .setLogBtnTextColor(buttonTextColor)
      .setLogBtnTextColorStateList(buttonTextColors)
      .setLogBtnTextSize(16)
      .setLogBtnBgStateListDrawable(buttonDrawable)
      .setLogBtnHeight(if (halfScreen) 60 else 50)
      .setLogBtnMarginLeftAndRight(if (halfScreen) 20 else 32)
      .setSwitchAccText(configString(config, "switchButtonText", "其他手机号登录"))
      .setSwitchAccTextColor(switchButtonColor)
      .setSwitchAccTextSize(if (halfScreen) 16 else 14)
      .setPrivacyState(false)
      .setLogBtnToastHidden(false)
      .setCheckboxHidden(configBoolean(config, "checkboxHidden", false))
      .setCheckBoxWidth(24)
      .setCheckBoxHeight(24)
      .setUncheckedImgDrawable(createVerifyCheckboxDrawable(privacyTextColor, false))
      .setCheckedImgDrawable(createVerifyCheckboxDrawable(buttonColor, true))
      .setAppPrivacyColor(privacyTextColor, privacyLinkColor)
      .setPrivacyTextSize(12)
      .setPrivacyTextSizeDp(12)
      .setProtocolTypeface(Typeface.DEFAULT)
      .setProtocolNameTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
      .setPrivacyMargin(30)
      .setProtocolGravity(Gravity.CENTER)
      .setVendorPrivacyPrefix(configString(config, "privacyOperatorPrefix", "《"))
      .setVendorPrivacySuffix(configString(config, "privacyOperatorSuffix", "》"))
      .setLogoWidth(70)
      .setLogoHeight(70)
      .setLogoHidden(halfScreen || configBoolean(config, "logoHidden", false))
      .apply {
        // Checks the same condition as setLogoHidden, so the logo path is set only when the logo
        // is shown, with verify_logo as the default name.
        if (!halfScreen && !configBoolean(config, "logoHidden", false)) {
          setLogoImgPath(config["logoImageName"] as? String ?: "verify_logo")
        }
      }
      .setLogoOffsetY(if (halfScreen) 1 else 108)
      .setSloganText(configString(config, "sloganText", "欢迎登录示例应用"))
      .setSloganTextColor(configColor(config, "sloganColor", Color.parseColor("#7A7F87")))
      .setSloganTextSize(14)
      .setSloganHidden(halfScreen || configBoolean(config, "sloganHidden", false))
      .setSloganOffsetY(if (halfScreen) 1 else 190)
      .setNumFieldOffsetY(if (halfScreen) 42 else 234)
      .setLogBtnOffsetY(if (halfScreen) 94 else 288)
      .setSwitchOffsetY(if (halfScreen) 174 else 354)
      .setPrivacyOffsetY_B(safeBottomInsetDp(this) + if (halfScreen) 18 else 28)
      .apply {
        // Half screen uses a bottom dialog of full screen width. For example, a 640 dp tall screen
        // gives 368 dp, and a 360 dp tall landscape screen gives 360 dp.
        if (halfScreen) {
          // Half-screen sheet: bottom dialog, at most 368dp tall.
          val cfg = context.resources.configuration
          setDialogWidth(cfg.screenWidthDp)
          setDialogHeight(minOf(368, cfg.screenHeightDp))
          setDialogBottom(true)
          setDialogAlpha(0.45f)
          setTapAuthPageMaskClosePage(false)
        }
      }
      .apply {
        (config["privacyOne"] as? List<*>)?.let {
          // The list needs at least two elements; its first two are passed in order, and
          // non-string elements become "".
          if (it.size >= 2) {
            setAppPrivacyOne(it[0] as? String ?: "", it[1] as? String ?: "")
          }
        }
        (config["privacyTwo"] as? List<*>)?.let {
          if (it.size >= 2) {
            setAppPrivacyTwo(it[0] as? String ?: "", it[1] as? String ?: "")
          }
        }
      }
      .create()
  }

  /**
   * Radius is given in dp and converted to px. For example, 13 dp at density 2.75 gives 35.75 px.
   */
  private fun roundedDrawable(
    module: UmengFullModule,
    color: Int,
    radiusDp: Float = 13f
  ): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = radiusDp * module.context.resources.displayMetrics.density
    setColor(color)
  }

  private fun halfScreenDrawable(module: UmengFullModule, color: Int): GradientDrawable = GradientDrawable().apply {
    val radius = 16f * module.context.resources.displayMetrics.density
    shape = GradientDrawable.RECTANGLE
    // cornerRadii holds x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
    // Only the top corners are rounded, to 16 dp, and the bottom edge stays square.
    cornerRadii = floatArrayOf(
      radius, radius,
      radius, radius,
      0f, 0f,
      0f, 0f
    )
    setColor(color)
  }

  /**
   * Error and cancellation both go through promiseShareListenerSafeResolve with success false rather than a rejection.
   * The stage string is echoed back unchanged.
   */
  internal fun promiseShareListener(promise: Promise, platform: String = "", stage: String = "share"): UMShareListener {
    // Shared flag so that only the first callback settles the promise.
    val resolved = AtomicBoolean(false)
    // Each listener settles its promise at most once. The platform in the result comes from the
    // SDK callback through platformName, not from the platform argument.
    return object : UMShareListener {
      // onStart never settles the promise; only result, error or cancel do.
      override fun onStart(platform: SHARE_MEDIA?) {}

      override fun onResult(platform: SHARE_MEDIA?) {
        promiseShareListenerSafeResolve(resolved, promise, mapOf(
          "success" to true,
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }

      override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
        promiseShareListenerSafeResolve(resolved, promise, mapOf(
          "success" to false,
          "error" to (t?.message ?: "Share failed"),
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }

      override fun onCancel(platform: SHARE_MEDIA?) {
        promiseShareListenerSafeResolve(resolved, promise, mapOf(
          "success" to false,
          "error" to "User cancelled",
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }
    }
  }

  // Resolves the promise only on the first call for the given guard.
  private fun promiseShareListenerSafeResolve(resolved: AtomicBoolean, promise: Promise, map: Map<String, Any?>) {
    if (resolved.compareAndSet(false, true)) promise.resolve(map)
  }

  // Runs block; any throwable resolves the promise with { success: false } instead of rejecting it.
  fun tryShare(promise: Promise, platform: String = "", stage: String = "share", action: () -> Unit) {
    try {
      action()
    } catch (e: Throwable) {
      // Unlike the listener, this echoes the platform string as the caller passed it, without
      // mapping it through SHARE_MEDIA.
      promise.resolve(mapOf("success" to false, "error" to (e.message ?: "Share failed"), "platform" to platform, "stage" to stage))
    }
  }

  // Platform id for a SHARE_MEDIA; mirrors the ids accepted by toShareMedia.
  private fun platformName(platform: SHARE_MEDIA?): String {
    // Any other enum value gives its enum name, and null gives "".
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
      // With inJustDecodeBounds only the size is read. If the file cannot be read, the dimensions
      // are not positive, the loop never runs, the decode returns null and so does this method.
      BitmapFactory.decodeFile(imageFile.absolutePath, bounds)

      var sampleSize = 1
      val targetSize = 160
      // Doubling keeps the sample size a power of two. For example, 1000x800 goes 1, 2, 4, 8,
      // where 125x100 is within 160, so about 125x100 is decoded.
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
      // A file that is unreadable or not an image gives non-positive bounds and returns null
      // before decoding.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return null
      }

      val maxSize = 2048
      var sampleSize = 1
      // For example, 5000x3000 stops at 4, giving about 1250x750, so neither side exceeds 2048.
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
   * Any unrecognised platform string, including an empty one, maps to WEIXIN.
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
   * Install checks treat weixin_circle as WEIXIN; every other string maps as in toShareMedia.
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
    // A message without a code falls through to raw. For example, code "C" with msg "M" gives "M
    // (code=C)", code "C" with no msg gives the generic text, and no code at all gives raw.
    return when {
      code.isNotEmpty() && msg.isNotEmpty() -> "$msg (code=$code)"
      code.isNotEmpty() -> "UMeng verify failed (code=$code)"
      else -> raw
    }
  }

  // Reads the JS-supplied timeoutMs, falling back to the given default and clamping to 1s–30s.
  fun verifyTimeoutMs(config: Map<String, Any?>, fallback: Int): Int {
    // For example, 500 gives 1000, 60000 gives 30000, and a missing key with fallback 12000 gives
    // 12000.
    return (((config["timeoutMs"] as? Number)?.toInt()) ?: fallback).coerceIn(1000, 30000)
  }

  private fun navStringOrDefault(map: Map<String, Any?>, key: String, fallback: String): String {
    return map[key] as? String ?: fallback
  }

  /**
   * Same rules as configColor: a missing or unparseable string gives the fallback.
   */
  private fun navColorOrDefault(map: Map<String, Any?>, key: String, fallback: Int): Int {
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
    // Half screen always uses the close icon; full screen uses it only when navBackStyle is
    // "close", otherwise the back arrow.
    val closeStyle = halfScreen || config["navBackStyle"] == "close"
    val density = context.resources.displayMetrics.density
    // 50 dp for half screen and 48 dp for full screen, truncated to px by dpToPx.
    val navHeight = (if (halfScreen) 50 else 48).dpToPx(density)

    val navView = FrameLayout(context).apply {
      if (halfScreen) {
        val radius = 16f * density
        setBackground(GradientDrawable().apply {
          shape = GradientDrawable.RECTANGLE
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
    // Half screen places a 24 dp title box 20 dp from the top, with 64 dp of right margin to leave
    // room for the close button. Full screen fills the bar and centres the title.
    val titleParams = if (halfScreen) {
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        24.dpToPx(density)
      ).apply {
        leftMargin = 20.dpToPx(density)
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
      // Either icon closes the page and rejects the pending verify promise with
      // UMENG_VERIFY_DISMISSED.
      setOnClickListener {
        dismissVerifyPage(helper, "UMENG_VERIFY_DISMISSED", "User dismissed (code=700000)")
      }
    }
    // Half screen puts a 24 dp button at the top end; full screen puts a 48 dp wide button of bar
    // height at the start.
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
    // Once the page is drawn, centre the privacy checkbox on its text line.
    navView.viewTreeObserver.addOnPreDrawListener(VerifyNavConfigPreDrawListener(navView, this))

    // Once laid out, clear elevation and clipping on the nav bar's ancestors.
    navView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // Keeps waiting until the window has focus and the bar has a real size, then removes
        // itself so the ancestor changes run once.
        if (!navView.hasWindowFocus() || navView.width <= 0 || navView.height <= 0) return true
        navView.viewTreeObserver.removeOnPreDrawListener(this)

        var parent = navView.parent as? ViewGroup
        // Walks at most four levels up. Once a parent is not a ViewGroup, parent becomes null and
        // the remaining iterations do nothing.
        repeat(4) {
          parent?.let { layer ->
            layer.elevation = 0f
            layer.translationZ = 0f
            layer.clipChildren = false
            layer.clipToPadding = false
            parent = layer.parent as? ViewGroup
          }
        }
        // Always returns true, so the frame is drawn and never cancelled.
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
    // Depth-first search. A group counts as a match when one of its direct children is a CheckBox
    // and its own parent is a RelativeLayout with a plain TextView child. Returns true after the
    // first match.
    val parent = view as? ViewGroup ?: return false
    for (index in 0 until parent.childCount) {
      val checkBox = parent.getChildAt(index) as? CheckBox ?: continue
      // If the checkbox's group sits outside a RelativeLayout, the search stops here with false
      // instead of checking other branches.
      val container = parent.parent as? RelativeLayout ?: return false
      // CheckBox is a TextView subclass, so it is excluded explicitly to find the privacy text.
      val textView = (0 until container.childCount)
        .map(container::getChildAt)
        .firstOrNull { it is TextView && it !is CheckBox } as? TextView
        ?: return false

      view.setPadding(0, 0, 0, 0)
      // A 20 dp line rounded to the nearest px; for example, density 3 gives 60 px, and the extra
      // line spacing is 60 minus the font's line height.
      val lineHeightPx = (20 * textView.resources.displayMetrics.density + 0.5f).toInt()
      textView.setLineSpacing((lineHeightPx - textView.paint.getFontMetricsInt(null)).toFloat(), 1f)
      textView.minHeight = lineHeightPx
      textView.gravity = Gravity.CENTER
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        textView.setFallbackLineSpacing(false)
      }
      // Leaves 4 dp on the right of the container and no padding elsewhere.
      container.setPadding(
        0,
        0,
        (4 * textView.resources.displayMetrics.density + 0.5f).toInt(),
        0
      )

      // The cast holds because both views are children of the RelativeLayout container. Both lose
      // top alignment and are centred vertically, and the checkbox's group takes the CheckBox's
      // width.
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
    // No checkbox among the direct children, so the search recurses into each child in order.
    for (index in 0 until parent.childCount) {
      if (centerVerifyPrivacyCheckbox(parent.getChildAt(index))) return true
    }
    return false
  }

  private fun createBackArrowDrawable(tint: Int): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // 24 dp square, with at least 24 px on densities below 1.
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
      // Chevron drawn in dp units, from (16,4) to (8,12) to (16,20), in the 24 dp box.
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
    // Two crossing diagonals from 7 dp to 17 dp on each axis form the X.
    val start = 7f * density
    val end = 17f * density
    canvas.drawLine(start, start, end, end, paint)
    canvas.drawLine(end, start, start, end, paint)
    return BitmapDrawable(context.resources, bitmap)
  }

  private fun createVerifyCheckboxDrawable(tint: Int, checked: Boolean): Drawable {
    return VerifyCheckboxDrawable(checked, tint, this)
  }

  // Closes the verify page on the main thread, then rejects the pending verify promise.
  fun dismissVerifyPage(helper: UMVerifyHelper, code: String, message: String, promiseDelayMs: Long = 0L) {
    // The quit call is always posted, even on the main thread, and any error from it is swallowed.
    mainHandler.post {
      runCatching { helper.quitLoginPage() }
    }
    // With the default delay of 0 the rejection runs before the posted quitLoginPage does.
    rejectVerifyPromise(code, message, promiseDelayMs)
  }

  fun rejectVerifyPromise(code: String, message: String, delayMs: Long = 0L) {
    // The promise is taken and cleared first, so a second call finds null and rejects nothing.
    val promise = verifyTokenPromise
    verifyTokenPromise = null
    // The cellular request is released at once, even when the rejection itself is delayed.
    releaseVerifyCellularNetwork()
    val reject = Runnable {
      runCatching { promise?.reject(code, message, null) }
    }
    // A positive delay posts the rejection to the main handler; otherwise it runs on the caller's
    // thread.
    if (delayMs > 0L) {
      mainHandler.postDelayed(reject, delayMs)
    } else {
      reject.run()
    }
  }

  // Restyles the login button, found by its label in the activity's decor view, as enabled or disabled.
  fun applyVerifyLoginButtonState(ctx: Context?, checked: Boolean) {
    // A ctx that is not an Activity falls back to the current activity; with neither, nothing
    // changes.
    val activity = ctx as? Activity ?: currentActivity ?: return
    val rootView = activity.window.decorView
    // When no view's text equals the stored label, for example because the button was relabelled,
    // the method returns without restyling.
    val button = findTextViewByText(rootView, verifyLoginButtonText) ?: return
    val color = if (checked) verifyLoginButtonColor else verifyLoginButtonDisabledColor
    // Uses a fixed 13 dp radius whatever the presentation.
    val radius = 13f * activity.resources.displayMetrics.density
    button.background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = radius
      setColor(color)
    }
    button.setTextColor(verifyLoginButtonTextColor)
  }

  /**
   * Pre-order depth-first search that returns the first TextView whose text exactly equals the
   * given string.
   */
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

  /**
   * Truncates toward zero; for example, 48 dp at density 2.625 gives 126 px.
   */
  private fun Int.dpToPx(density: Float): Int {
    return (this * density).toInt()
  }
}
