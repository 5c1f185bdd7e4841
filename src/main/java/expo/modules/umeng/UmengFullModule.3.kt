package expo.modules.umeng

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.WindowInsets
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthUIConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.atomic.AtomicBoolean

class UmengFullModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())

  private var verifyCellularCallback: ConnectivityManager.NetworkCallback? = null
  private var verifyAcceleratePromise: Promise? = null
  private var verifyAccelerateTimeout: Runnable? = null
  private var verifyLoginButtonText = "本机号码一键登录"
  private var verifyLoginButtonColor = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor = Color.WHITE

  private fun startVerifyAcceleration(helper: UMVerifyHelper, timeoutMs: Int, promise: Promise) {
    // Each step re-checks that this promise is still the pending one, so a call that was replaced
    // or already settled (for example by the timeout) does nothing.
    if (verifyAcceleratePromise !== promise) return

    try {
      helper.accelerateLoginPage(timeoutMs, object : UMPreLoginResultListener {
        override fun onTokenSuccess(ret: String) {
          // Late or repeated SDK callbacks for a superseded promise are dropped here, so the
          // promise settles at most once.
          if (verifyAcceleratePromise !== promise) return
          verifyAcceleratePromise = null
          // Cancel the scheduled timeout so it cannot later reject a promise that has already
          // resolved.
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

          // A malformed ret only loses the error code. Parsing failures are swallowed, and the
          // code is logged as "unknown".
          val errorInfo = try {
            UMTokenRet.fromJson(ret)
          } catch (_: Throwable) {
            null
          }
          val code = errorInfo?.code.orEmpty()
          // Message order is msg, then the parsed msg, then the fixed fallback.
          val message = msg.ifBlank {
            errorInfo?.msg?.takeIf { it.isNotBlank() } ?: "Pre-login request failed"
          }
          Log.w("AuthSDK", "accelerateLoginPage failed code=${code.ifBlank { "unknown" }} message=$message")
          promise.reject("UMENG_VERIFY_ACCELERATE_FAILED", message, null)
        }
      })
    } catch (t: Throwable) {
      // A synchronous throw goes through failVerifyAcceleration, which also releases the cellular
      // network request.
      failVerifyAcceleration(promise, t.message ?: "Pre-login request failed", t)
    }
  }

  private fun failVerifyAcceleration(
    promise: Promise,
    message: String,
    cause: Throwable? = null
  ) {
    // This is idempotent: only the first failure for the current promise clears state and rejects.
    if (verifyAcceleratePromise !== promise) return
    verifyAcceleratePromise = null
    verifyAccelerateTimeout?.let(mainHandler::removeCallbacks)
    verifyAccelerateTimeout = null
    releaseVerifyCellularNetwork()
    promise.reject("UMENG_VERIFY_ACCELERATE_FAILED", message, cause)
  }

  private fun holdVerifyCellularNetwork(onAvailable: () -> Unit) {
    // Only one cellular request is held at a time, so any earlier callback is unregistered first.
    releaseVerifyCellularNetwork()
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var delivered = false
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // Network callbacks arrive off the main thread. Hopping to main keeps all verify state on
        // one thread.
        runOnMain {
          // onAvailable can fire again when the network changes. The delivered flag runs the
          // continuation once, and a replaced callback is ignored.
          if (verifyCellularCallback !== this || delivered) return@runOnMain
          delivered = true
          Log.d("AuthSDK", "verify cellular network acquired netId=$network")
          onAvailable()
        }
      }

      override fun onUnavailable() {
        runOnMain {
          if (verifyCellularCallback !== this) return@runOnMain
          // With no pending acceleration, there is nothing to reject.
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

  private fun releaseVerifyCellularNetwork() {
    val callback = verifyCellularCallback ?: return
    // The field is cleared before unregistering, so any callback still in flight fails its
    // identity check.
    verifyCellularCallback = null
    // unregisterNetworkCallback throws if the callback is no longer registered. That failure is
    // ignored.
    runCatching {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      cm.unregisterNetworkCallback(callback)
    }
  }

  private fun configString(config: Map<String, Any?>, key: String, default: String): String {
    // A value of the wrong type falls back to the default, the same as a missing key.
    return config[key] as? String ?: default
  }

  private fun configBoolean(config: Map<String, Any?>, key: String, default: Boolean): Boolean {
    return config[key] as? Boolean ?: default
  }

  private fun configInt(config: Map<String, Any?>, key: String, default: Int): Int {
    // Any Number is accepted, including JS doubles, and truncated, so 22.9 gives 22.
    return (config[key] as? Number)?.toInt() ?: default
  }

  private fun configColor(config: Map<String, Any?>, key: String, default: Int): Int {
    return (config[key] as? String)?.let {
      try {
        // An unparseable string such as "blue-ish" throws, and the default is used.
        Color.parseColor(it)
      } catch (_: Exception) {
        default
      }
    } ?: default
  }

  // Bottom navigation bar inset of the current activity, in dp.
  private fun safeBottomInsetDp(module: UmengFullModule): Int {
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
    // The inset is converted from px to dp, so 126px at density 3.0 gives 42dp. It is 0 when there
    // is no activity or the insets are not attached yet.
    return (bottomInset / density).toInt()
  }

  private fun buildVerifyUIConfig(config: Map<String, Any?>): UMAuthUIConfig {
    // Only the exact string "halfScreen" enables sheet mode. Any other value uses full screen.
    val halfScreen = config["presentation"] == "halfScreen"
    val backgroundColor = configColor(config, "backgroundColor", Color.WHITE)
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
    // StateListDrawable uses the first matching entry, so order matters. Checked, selected or
    // activated wins over pressed. The empty set must stay last because it matches everything,
    // which leaves an enabled button in no listed state showing buttonDisabledColor.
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
      // The negative attribute matches when the button is not enabled.
      addState(
        intArrayOf(-android.R.attr.state_enabled),
        roundedDrawable(this@UmengFullModule, buttonDisabledColor, buttonRadius)
      )
      addState(
        intArrayOf(),
        roundedDrawable(this@UmengFullModule, buttonDisabledColor, buttonRadius)
      )
    }
    // Disabled text is always white, whatever buttonTextColor is.
    val buttonTextColors = ColorStateList(
      arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf()
      ),
      intArrayOf(Color.WHITE, buttonTextColor)
    )
    // These overwrite the module fields on every build, so the last config wins.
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
        // This mirrors setLogoHidden, so the image path is only set when the logo is actually
        // shown.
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
        if (halfScreen) {
          // Half-screen sheet: bottom dialog, at most 368dp tall.
          val cfg = context.resources.configuration
          setDialogWidth(cfg.screenWidthDp)
          // The height is capped by the screen, so in landscape with screenHeightDp 360 the sheet
          // is 360dp, not 368dp.
          setDialogHeight(minOf(368, cfg.screenHeightDp))
          setDialogBottom(true)
          setDialogAlpha(0.45f)
        setTapAuthPageMaskClosePage(false)
        }
      }
      .apply {
        (config["privacyOne"] as? List<*>)?.let {
          // A list with fewer than two entries is ignored. Non-string entries become empty
          // strings.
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

  private fun roundedDrawable(
    module: UmengFullModule,
    color: Int,
    radiusDp: Float = 13f
  ): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    // The radius is given in dp and converted to px, so 13dp at density 3.0 gives 39px.
    cornerRadius = radiusDp * module.context.resources.displayMetrics.density
    setColor(color)
  }

  private fun halfScreenDrawable(module: UmengFullModule, color: Int): GradientDrawable = GradientDrawable().apply {
    val radius = 16f * module.context.resources.displayMetrics.density
    shape = GradientDrawable.RECTANGLE
    // The pairs run top-left, top-right, bottom-right, bottom-left. Only the top corners are
    // rounded, so the sheet sits flush on the bottom edge.
    cornerRadii = floatArrayOf(
      radius, radius,
      radius, radius,
      0f, 0f,
      0f, 0f
    )
    setColor(color)
  }


  /**
   * Error and cancellation both go through safeResolve with success false rather than a rejection.
   * The stage string is echoed back unchanged.
   */
  private fun promiseShareListener(promise: Promise, platform: String = "", stage: String = "share"): UMShareListener {
    // Shared flag so that only the first callback settles the promise.
    val resolved = AtomicBoolean(false)
    return object : UMShareListener {
      override fun onStart(platform: SHARE_MEDIA?) {}

      override fun onResult(platform: SHARE_MEDIA?) {
        safeResolve(resolved, promise, mapOf(
          "success" to true,
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }

      override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
        safeResolve(resolved, promise, mapOf(
          "success" to false,
          "error" to (t?.message ?: "Share failed"),
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }

      override fun onCancel(platform: SHARE_MEDIA?) {
        safeResolve(resolved, promise, mapOf(
          "success" to false,
          "error" to "User cancelled",
          "platform" to platformName(platform),
          "stage" to stage
        ))
      }
    }
  }

}
