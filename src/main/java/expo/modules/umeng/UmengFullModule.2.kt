package expo.modules.umeng

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tencent.tauth.Tencent
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.umcrash.UMCrash
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class UmengFullModule : Module() {
    // Notification click payload kept for getInitialNotification (cold-start detection)
    private var pendingInitialNotification: Map<String, Any?>? = null

    // Last deep link payload, returned by getInitialLink
    private var pendingLink: Map<String, Any?>? = null

    override fun definition() = ModuleDefinition {
        Name("ExpoUmengFull")

        // These names must match the strings passed to sendEvent in this module.
        Events("onPushToken", "onPushMessage", "onNotificationClick", "onLinkReceived")

        // MARK: - Module Lifecycle

        AsyncFunction("preInit") { appKey: String, channel: String, promise: Promise ->
            UMConfigure.preInit(context, appKey, channelProvider.resolve(channel))
            promise.resolve(null)
        }

        AsyncFunction("init") { config: Map<String, Any?>, promise: Promise ->
            val appKey = config["appKey"] as? String ?: ""
            val channel = channelProvider.resolve(config["channel"] as? String)
            val pushSecret = config["pushSecret"] as? String
            val debugMode = config["debug"] as? Boolean ?: false

            // Log output follows the debug flag
            UMConfigure.setLogEnabled(debugMode)
            // Logging is configured before init so the setting is already in place when init runs.
            // A missing or non-string appKey is passed as an empty string. A null pushSecret is
            // passed through as null.
            UMConfigure.init(
                context,
                appKey,
                channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                pushSecret
            )

            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

            // onAppStart runs inside runOnMain, so the promise below may resolve before it has
            // run.
            runOnMain {
                PushAgent.getInstance(context).onAppStart()
            }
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
            // after register is called, without waiting for a result. A null token is sent as an
            // empty string.
            pushAgent.register(object : UPushRegisterCallback {
                override fun onSuccess(deviceToken: String?) {
                    sendEvent("onPushToken", mapOf(
                        "token" to (deviceToken ?: ""),
                    ))
                }

                // Failures send no event and do not reject, so JS only sees that onPushToken never
                // arrives.
                override fun onFailure(errCode: String?, errDesc: String?) {
                    // Registration errors are not forwarded
                }
            })
            // Register MessageHandler and NotificationClickHandler on main thread
            runOnMain {
                // These handlers are set after register was issued, inside a main-thread block. A
                // message that arrives before this block runs is not seen by them.
                pushAgent.messageHandler = object : UmengMessageHandler() {
                    // Only messages with a non-null custom field produce onPushMessage. The body
                    // falls back from text to custom.
                    override fun dealWithCustomMessage(context: Context?, msg: UMessage?) {
                        if (msg?.custom != null) {
                            sendEvent("onPushMessage", mapOf(
                                "title" to (msg.title ?: ""),
                                "body" to (msg.text ?: msg.custom ?: ""),
                                "data" to msg.extra,
                            ))
                        }
                    }
                }

                pushAgent.notificationClickHandler = object : UmengNotificationClickHandler() {
                    override fun handleMessage(context: Context?, uMessage: UMessage?) {
                        // The super call keeps the SDK's default click handling before the payload
                        // is forwarded.
                        super.handleMessage(context, uMessage)
                        if (uMessage != null) {
                            // The click is both stored for getInitialNotification and emitted as
                            // an event. A later click overwrites an earlier one that was never
                            // read.
                            pendingInitialNotification = mapOf(
                                "title" to (uMessage.title ?: ""),
                                "body" to (uMessage.text ?: ""),
                                "data" to uMessage.extra,
                                "action" to "onNotificationClick",
                            )
                            sendEvent("onNotificationClick", mapOf(
                                "title" to (uMessage.title ?: ""),
                                "body" to (uMessage.text ?: ""),
                                "data" to uMessage.extra,
                            ))
                        }
                    }
                }
            }
            promise.resolve(null)
        }

        AsyncFunction("getDeviceToken") { promise: Promise ->
            val pushAgent = PushAgent.getInstance(context)
            val token = pushAgent.registrationId
            // An unset registration id is returned as an empty token.
            promise.resolve(mapOf("token" to (token ?: "")))
        }

        // Read-and-clear: a second call returns null until another click is stored. A stored click
        // comes back wrapped under "payload".
        AsyncFunction("getInitialNotification") { promise: Promise ->
            val notification = pendingInitialNotification
            pendingInitialNotification = null
            promise.resolve(if (notification != null) mapOf("payload" to notification) else null)
        }

        // The SDK's success flag is the only result; its message is discarded and the promise
        // never rejects.
        AsyncFunction("bindAlias") { alias: String, _aliasType: String, promise: Promise ->
            PushAgent.getInstance(context).addAlias(
                alias,
                _aliasType,
                UPushAliasCallback { success, _ -> promise.resolve(success) }
            )
        }

        AsyncFunction("unbindAlias") { alias: String, _aliasType: String, promise: Promise ->
            PushAgent.getInstance(context).deleteAlias(alias, _aliasType, UPushAliasCallback { success, _ ->
                promise.resolve(success)
            })
        }

        // MARK: - Analytics

        AsyncFunction("onEvent") { eventId: String, label: String?, promise: Promise ->
            if (!label.isNullOrEmpty()) {
                // An empty label counts as no label, so the one-argument overload is used.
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

        AsyncFunction("signIn") { provider: String, name: String?, promise: Promise ->
            MobclickAgent.onProfileSignIn(provider, name ?: "")
            promise.resolve(null)
        }

        AsyncFunction("signOut") { promise: Promise ->
            MobclickAgent.onProfileSignOff()
            promise.resolve(null)
        }

        AsyncFunction("getDeviceInfo") { promise: Promise ->
            val umid = UMConfigure.getUMIDString(context)
            // A null UMID is returned as an empty deviceId.
            promise.resolve(mapOf("deviceId" to (umid ?: "")))
        }

        // MARK: - APM / Crash

        AsyncFunction("initAPM") { promise: Promise ->
            promise.resolve(null)
        }

        // The JS error name goes into the outer message and the JS message becomes the cause, so
        // both appear under the "js_error" type.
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
            // Thrown on the main looper so it is not caught by the function call
            Handler(Looper.getMainLooper()).post {
                throw RuntimeException("Umeng test crash")
            }
            // post only queues the throw, so the promise resolves first and the crash happens on a
            // later main-loop pass.
            promise.resolve(null)
        }

        // MARK: - Social Share

        AsyncFunction("initShare") { config: Map<String, Any?>, promise: Promise ->
            val isPrivacyAgreed = config["privacyPermissionGranted"] as? Boolean ?: false
            // A missing flag counts as not granted. It is set before any platform is configured.
            Tencent.setIsPermissionGranted(isPrivacyAgreed)

            val wechatAppId = config["wxAppId"] as? String
            // Each platform is configured only when its app id or key is present. A missing secret
            // becomes "". Sina uses a fixed default redirect URL when none is given.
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

            // A missing or blank value falls back to the default authority. One authority is
            // shared by WeChat, QQ and Sina.
            val fileProvider = (config["fileProvider"] as? String)?.takeIf { it.isNotBlank() } ?: defaultFileProviderAuthority
            PlatformConfig.setWXFileProvider(fileProvider)
            PlatformConfig.setQQFileProvider(fileProvider)
            PlatformConfig.setSinaFileProvider(fileProvider)
            promise.resolve(null)
        }

        AsyncFunction("isInstalled") { platform: String, promise: expo.modules.kotlin.Promise ->
            val activity = currentActivity
            // Without a foreground activity, this answers false instead of failing.
            if (activity == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            promise.resolve(UMShareAPI.get(context).isInstall(activity, toInstallProbeShareMedia(platform)))
        }

        AsyncFunction("shareWeb") { config: Map<String, Any?>, promise: expo.modules.kotlin.Promise ->
            val activity = currentActivity
            if (activity == null) {
                promise.resolve(mapOf("success" to false, "error" to "No current activity"))
                return@AsyncFunction
            }

            // Platform defaults to "weixin", and missing text fields become "".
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

            // The promise is resolved only from the share listener, never right after share().
            // onStart is ignored. A cancel here adds errorCode "cancelled". shareText and
            // shareImage report "User cancelled" with no errorCode.
            activity.runOnUiThread(Runnable {
                ShareAction(activity)
                    .setPlatform(toSharePlatform(platform))
                    .withMedia(web)
                    .setCallback(object : UMShareListener {
                        override fun onStart(p: SHARE_MEDIA?) {}
                        override fun onResult(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true))
                        }
                        override fun onError(p: SHARE_MEDIA?, t: Throwable?) {
                            promise.resolve(mapOf(
                                "success" to false,
                                "error" to (t?.message ?: "Share failed")
                            ))
                        }
                        override fun onCancel(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf(
                                "success" to false,
                                "error" to "cancelled",
                                "errorCode" to "cancelled"
                            ))
                        }
                    })
                    .share()
            })
        }

        AsyncFunction("shareText") { platform: String, text: String, promise: expo.modules.kotlin.Promise ->
            val activity = currentActivity
            if (activity == null) {
                promise.resolve(mapOf("success" to false, "error" to "No current activity"))
                return@AsyncFunction
            }

            activity.runOnUiThread(Runnable {
                ShareAction(activity)
                    .setPlatform(toSharePlatform(platform))
                    .withText(text)
                    .setCallback(object : UMShareListener {
                        override fun onStart(p: SHARE_MEDIA?) {}
                        override fun onResult(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true))
                        }
                        override fun onError(p: SHARE_MEDIA?, t: Throwable?) {
                            promise.resolve(mapOf("success" to false, "error" to (t?.message ?: "Error")))
                        }
                        override fun onCancel(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to false, "error" to "User cancelled"))
                        }
                    })
                    .share()
            })
        }

        AsyncFunction("shareImage") { config: Map<String, Any?>, promise: expo.modules.kotlin.Promise ->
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
                // Existence and decoding are checked here, before any UI-thread work. Each failure
                // resolves with its own error text.
                if (!imageFile.exists()) {
                    promise.resolve(mapOf("success" to false, "error" to "Image file not found"))
                    return@AsyncFunction
                }

                val bitmap = decodeShareBitmap(imageFile)
                if (bitmap == null) {
                    promise.resolve(mapOf("success" to false, "error" to "Image file cannot be decoded"))
                    return@AsyncFunction
                }

                UMImage(activity, bitmap).apply {
                    // The thumbnail is optional; when it is null, the image is shared without one.
                    createShareThumbnail(activity, imageFile)?.let { setThumb(it) }
                }
            } else {
                UMImage(activity, inputUri)
            }

            activity.runOnUiThread(Runnable {
                ShareAction(activity)
                    .setPlatform(toSharePlatform(platform))
                    .withMedia(image)
                    .setCallback(object : UMShareListener {
                        override fun onStart(p: SHARE_MEDIA?) {}
                        override fun onResult(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true))
                        }
                        override fun onError(p: SHARE_MEDIA?, t: Throwable?) {
                            promise.resolve(mapOf("success" to false, "error" to (t?.message ?: "Error")))
                        }
                        override fun onCancel(p: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to false, "error" to "User cancelled"))
                        }
                    })
                    .share()
            })
        }

        // MARK: - Universal Link

        AsyncFunction("initLink") { promise: Promise ->
            // Register callback for deferred deep links (install params)
            MobclickLink.getInstallParams(context, object : UMLinkListener {
                // onLink and onInstall both store their payload in pendingLink, so whichever runs
                // last wins. The event is sent before storing.
                override fun onLink(path: String?, queryParams: HashMap<String, String>?) {
                    val payload = mapOf(
                        "url" to (path ?: ""),
                        "params" to (queryParams ?: emptyMap<String, String>())
                    )
                    sendEvent("onLinkReceived", payload)
                    // Store for any late-attaching listeners via getInitialLink
                    pendingLink = payload
                }

                override fun onInstall(installParams: HashMap<String, String>?, uri: Uri?) {
                    val payload = mapOf(
                        "url" to (uri?.toString() ?: ""),
                        "params" to (installParams ?: emptyMap<String, String>())
                    )
                    sendEvent("onLinkReceived", payload)
                    pendingLink = payload
                }

                // Errors are dropped. The promise resolves as soon as the listener is registered,
                // not when a link arrives.
                override fun onError(error: String?) {}
            })
            promise.resolve(null)
        }

        // Unlike getInitialNotification, this does not clear the stored link, so every call
        // returns the same payload until a newer link replaces it. It returns null before any link
        // has arrived.
        AsyncFunction("getInitialLink") { promise: Promise ->
            promise.resolve(pendingLink)
        }

        // Results from this call go out only as events and are not stored for getInitialLink.
        AsyncFunction("openLink") { uriString: String, promise: Promise ->
            MobclickLink.handleUMLinkURI(context, Uri.parse(uriString), object : UMLinkListener {
                override fun onLink(path: String?, queryParams: HashMap<String, String>?) {
                    sendEvent("onLinkReceived", mapOf(
                        "url" to (path ?: ""),
                        "params" to (queryParams ?: emptyMap<String, String>())
                    ))
                }

                override fun onInstall(installParams: HashMap<String, String>?, uri: Uri?) {
                    sendEvent("onLinkReceived", mapOf(
                        "url" to (uri?.toString() ?: ""),
                        "params" to (installParams ?: emptyMap<String, String>())
                    ))
                }

                override fun onError(error: String?) {}
            })
            promise.resolve(null)
        }

        // MARK: - Verify / One Click Login

        AsyncFunction("initVerify") { authSecret: String, promise: Promise ->
            runOnMain {
                // Token results from this listener are ignored. The promise resolves on the main
                // thread after setAuthSDKInfo returns.
                UMVerifyHelper.getInstance(context, object : UMTokenResultListener {
                    override fun onTokenSuccess(ret: String?) {}
                    override fun onTokenFailed(ret: String?) {}
                }).setAuthSDKInfo(authSecret)
                promise.resolve(null)
            }
        }

        AsyncFunction("checkEnvAvailable") { promise: Promise ->
            runOnMain {
                // Availability is reported through the token listener
                UMVerifyHelper.getInstance(context, object : UMTokenResultListener {
                    override fun onTokenSuccess(ret: String?) {
                        promise.resolve(true)
                    }
                    override fun onTokenFailed(ret: String?) {
                        promise.resolve(false)
                    }
                }).checkEnvAvailable(UMVerifyHelper.SERVICE_TYPE_LOGIN)
            }
        }

        AsyncFunction("accelerateLoginPage") { config: Map<String, Any>, promise: Promise ->
            runOnMain {
                // timeoutMs defaults to 5000; fractional values are truncated, e.g. 2500.9 becomes
                // 2500.
                val timeout = (config["timeoutMs"] as? Number ?: 5000).toInt()
                UMVerifyHelper.getInstance(context, null)
                    .accelerateLoginPage(timeout, object : UMPreLoginResultListener {
                        override fun onTokenSuccess(vendor: String?) {
                            promise.resolve(mapOf("success" to true))
                        }
                        override fun onTokenFailed(vendor: String?, ret: String?) {
                            promise.resolve(mapOf("success" to false, "error" to (ret ?: "")))
                        }
                    })
            }
        }

        AsyncFunction("getVerifyToken") { config: Map<String, Any>, promise: Promise ->
            runOnMain {
                // Same timeout rule as accelerateLoginPage: 5000 by default, truncated to an
                // integer.
                val timeout = (config["timeoutMs"] as? Number ?: 5000).toInt()
                UMVerifyHelper.getInstance(context, object : UMTokenResultListener {
                    override fun onTokenSuccess(ret: String?) {
                        promise.resolve(mapOf("success" to true, "result" to (ret ?: "")))
                    }
                    override fun onTokenFailed(ret: String?) {
                        promise.resolve(mapOf("success" to false, "error" to (ret ?: "")))
                    }
                }).getVerifyToken(timeout)
            }
        }

        AsyncFunction("quitLoginPage") { promise: Promise ->
            runOnMain {
                UMVerifyHelper.getInstance(context, null).quitLoginPage()
                promise.resolve(null)
            }
        }

        // Forwards activity results to UMShareAPI so share flows that return through another app
        // can reach their listeners.
        OnActivityResult { activity, payload ->
            UMShareAPI.get(activity).onActivityResult(
                payload.requestCode,
                payload.resultCode,
                payload.data,
            )
        }
    }

}
