package com.mobile.auth.gatewayauth.manager

import com.mobile.auth.gatewayauth.manager.base.ResultError

/**
 * `@tokenmask`: the example host plays the sign-in SDK's manager and hands TokenMaskUpdateCallback a success,
 * an error and a null error. What the callback logs is the result. It lives here because the class is
 * package-private.
 */
fun updateTokenMask() {
  val callback = TokenMaskUpdateCallback(TokenMaskManager())
  callback.onSuccess("mask")
  callback.onError(ResultError())
  callback.onError(null)
}
