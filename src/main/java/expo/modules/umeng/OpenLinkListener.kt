/*
 * Forwards UMLink open-link results and errors to the module as onLinkReceived events, with the
 * same payload shape as InitLinkListener but storing nothing on the module.
 */
package expo.modules.umeng

import android.net.Uri
import com.umeng.umlink.UMLinkListener
import java.util.HashMap

class OpenLinkListener(private val module: UmengFullModule) : UMLinkListener {
  override fun onLink(path: String?, params: HashMap<String, String>?) {
    module.sendEvent(
      "onLinkReceived",
      mapOf(
        "success" to true,
        "url" to (path ?: ""),
        "params" to (params ?: emptyMap<String, String>())
      )
    )
  }

  /**
   * Install callbacks are ignored here, so no event is sent for them.
   */
  override fun onInstall(params: HashMap<String, String>?, uri: Uri?) = Unit

  /**
   * Failures carry an extra error key, empty when err is null.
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
