/*
 * Routes verify SDK token callbacks to the promises stored on the module: verifyEnvPromise for
 * environment checks and verifyTokenPromise for token requests. On success, each promise is
 * cleared after it resolves.
 */
package expo.modules.umeng

import android.util.Log
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet

class VerifyTokenResultListener(private val module: UmengFullModule) : UMTokenResultListener {
  override fun onTokenSuccess(ret: String) {
    // Unparseable JSON becomes null, which leads to an empty code.
    val result = try {
      UMTokenRet.fromJson(ret)
    } catch (_: Throwable) {
      null
    }
    val code = result?.code ?: ""
    // On success, only the codes 600024 and 600000 are acted on; any other code is ignored.
    when (code) {
      "600024" -> {
        module.verifyEnvPromise?.resolve(true)
        module.verifyEnvPromise = null
      }
      "600000" -> {
        module.releaseVerifyCellularNetwork()
        module.verifyTokenPromise?.resolve(
          mapOf(
            "token" to (result?.token ?: ""),
            "operator" to (result?.vendorName ?: ""),
            "code" to (code.toIntOrNull() ?: 0)
          )
        )
        module.verifyTokenPromise = null
      }
    }
  }

  override fun onTokenFailed(ret: String) {
    val result = try {
      UMTokenRet.fromJson(ret)
    } catch (_: Throwable) {
      null
    }
    val code = result?.code ?: ""
    // A pending environment check takes priority: any failure, whatever its code, resolves it
    // false and stops here.
    if (module.verifyEnvPromise != null) {
      module.verifyEnvPromise?.resolve(false)
      module.verifyEnvPromise = null
      return
    }
    // Intermediate codes are dropped without being logged or rejected.
    if (code in module.verifyIntermediateCodes) {
      return
    }

    val logCode = code.ifBlank { "unknown" }
    Log.w("AuthSDK", "verify token failed code=$logCode message=${result?.msg ?: ""}")
    // Dismiss codes and 700001 also close the login page, posted to the main handler.
    if (code in module.verifyDismissCodes || code == "700001") {
      module.mainHandler.post(QuitLoginPageRunnable(module))
    }

    // A dismiss code takes priority over 700001 when choosing the error code, so it is reported as
    // dismissed rather than cancelled.
    module.rejectVerifyPromise(
      when {
        code in module.verifyDismissCodes -> "UMENG_VERIFY_DISMISSED"
        code == "700001" -> "UMENG_VERIFY_CANCELLED"
        else -> "UMENG_VERIFY_FAILED"
      },
      module.verifyErrorMessage(result, ret),
      if (code == "700001") 260L else 0L
    )
  }
}
