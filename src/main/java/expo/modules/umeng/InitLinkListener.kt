/*
 * Turns UMLink open and install callbacks into onLinkReceived event payloads with success, url and
 * params keys, and puts empty strings or maps in place of nulls.
 */
package expo.modules.umeng

import android.net.Uri
import com.umeng.umlink.UMLinkListener
import java.util.HashMap

/**
 * Unlike OpenLinkListener, this stores successful payloads in pendingLink and also reports
 * install links.
 */
class InitLinkListener(private val module: UmengFullModule) : UMLinkListener {
  override fun onLink(path: String?, params: HashMap<String, String>?) {
    val payload = mapOf(
      "success" to true,
      "url" to (path ?: ""),
      "params" to (params ?: emptyMap<String, String>())
    )
    // pendingLink is set before the event is sent, so the latest successful payload stays on the
    // module even if nothing handles the event.
    module.pendingLink = payload
    module.sendEvent("onLinkReceived", payload)
  }

  /**
   * An install reports the Uri as its url string; a null Uri gives an empty url.
   */
  override fun onInstall(params: HashMap<String, String>?, uri: Uri?) {
    val payload = mapOf(
      "success" to true,
      "url" to (uri?.toString() ?: ""),
      "params" to (params ?: emptyMap<String, String>())
    )
    module.pendingLink = payload
    module.sendEvent("onLinkReceived", payload)
  }

  /**
   * Errors are only sent as events and leave pendingLink unchanged, so an earlier successful
   * payload survives a later error.
   */
  override fun onError(err: String?) {
    module.sendEvent(
      "onLinkReceived",
      mapOf(
        "success" to false,
        "url" to "",
        "params" to emptyMap<String, String>(),
        "error" to (err ?: "")
      )
    )
  }
}
