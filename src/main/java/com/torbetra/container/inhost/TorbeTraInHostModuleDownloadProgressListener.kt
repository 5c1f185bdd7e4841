/*
 * Passes each payload map it receives to the module's sendEvent under the event name
 * onDownloadProgress.
 */
package com.torbetra.container.inhost

internal class TorbeTraInHostModuleDownloadProgressListener(
  private val module: TorbeTraInHostModule
) : (Map<String, Any?>) -> Unit {
  override fun invoke(payload: Map<String, Any?>) {
    module.sendEvent("onDownloadProgress", payload)
  }
}
