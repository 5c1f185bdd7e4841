package com.lordenia.bd

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.umeng.umlink.MobclickLink
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example host's part in the ExpoUmengFull jobs: what the push server, the network and the
 * user would do.
 * - `@umeng ["push", {message}]` / `@umeng ["click", {message}]`: the push service hands a message
 *   (title, text, custom, display_type, msg_id, extra) or a tap on its notification to the handlers.
 * - `@umeng ["install", package]`: the platform's app (com.tencent.mm for weixin) is installed;
 *   `@umeng ["image", path]` writes a PNG there for shareImage.
 * - `@umeng ["cellular", true|false]`: the cellular network asked for comes up, or is refused.
 * - `@umeng ["installedFrom", url]`: the link service knows the app was installed from that link.
 * - `@umeng ["tap", "login"|"checkbox"|"back"]`: taps the sign-in page's login button, privacy
 *   checkbox or the custom nav's back button.
 */
object UmengSteps {
  fun step(host: ExampleHost, args: List<*>): Any? =
    when (args.firstOrNull()) {
      "push", "click" -> {
        // Handlers registerPush posted to the main thread are in place first.
        host.idle()
        val agent = PushAgent.getInstance(host.activity)
        val message = UMessage(JSONObject(args.getOrNull(1) as? Map<*, *> ?: emptyMap<String, Any>()))
        val handled =
          if (args[0] == "push") {
            agent.messageHandler?.handleMessage(host.activity, message)
          } else {
            agent.notificationClickHandler?.handleMessage(host.activity, message)
          }
        host.idle()
        handled != null
      }
      "cellular" -> {
        val manager = host.activity.getSystemService(ConnectivityManager::class.java)!!
        val callbacks = shadowOf(manager).networkCallbacks.toList()
        callbacks.forEach { if (args[1] == true) it.onAvailable(manager.activeNetwork!!) else it.onUnavailable() }
        host.idle()
        callbacks.size
      }
      "installedFrom" -> MobclickLink.setInstallLink(Uri.parse(args[1] as String))
      "install" -> shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = args[1] as String })
      "image" -> File(args[1] as String).outputStream().use {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
      }
      "tap" -> {
        val view = views(host.activity.window.decorView).first {
          when (args[1]) {
            "login" -> it is Button && it !is CompoundButton
            "checkbox" -> it is CheckBox
            "back" -> it is ImageButton
            else -> throw IllegalArgumentException("Unknown view ${args[1]}")
          }
        }
        view.performClick().also { host.idle() }
      }
      else -> throw IllegalArgumentException("Unknown umeng step ${args.firstOrNull()}")
    }
}
