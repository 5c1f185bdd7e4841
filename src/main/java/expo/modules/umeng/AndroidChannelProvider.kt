package expo.modules.umeng

import android.content.Context
import android.content.pm.PackageManager

/**
 * The analytics channel: a non-blank channel the caller gives wins, else the application's
 * UMENG_CHANNEL meta-data, else [DEFAULT_CHANNEL].
 */
class AndroidChannelProvider(private val context: Context) {
  fun resolve(channel: String? = null): String {
    if (!channel.isNullOrBlank()) return channel
    val metaData = context.packageManager
      .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      .metaData
    // toString() also covers a channel the manifest stores as a number.
    @Suppress("DEPRECATION")
    val fromManifest = metaData?.get("UMENG_CHANNEL")?.toString()
    return if (fromManifest.isNullOrBlank()) DEFAULT_CHANNEL else fromManifest
  }

  companion object {
    const val DEFAULT_CHANNEL = "default"
  }
}
