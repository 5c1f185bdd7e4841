/*
 * Tests that TokenMaskUpdateCallback reports mask updates through the logger of the
 * TokenMaskManager it was built with, under the tag "TokenMaskManager". Success logs at info
 * level, and failure logs at error level with the error's text appended. When that logger throws,
 * the exception goes to the "ExceptionProcessor" tag and the callback returns normally.
 */
package com.mobile.auth.gatewayauth.manager

import android.util.Log
import com.mobile.auth.gatewayauth.manager.base.ResultError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TokenMaskUpdateCallbackTest {
  private val manager = TokenMaskManager()
  private val callback = TokenMaskUpdateCallback(manager)

  @Test
  fun successLogsInfoAndFailureLogsTheErrorTextEmptyForNoError() {
    val error = ResultError()
    callback.onSuccess("mask")
    callback.onError(error)
    // A null error appends nothing, so this message ends at the exclamation mark.
    callback.onError(null)
    assertEquals(
      listOf(
        Log.INFO to "Update LoginToken success when update mask!",
        Log.ERROR to "Update LoginToken failed when update mask!$error",
        Log.ERROR to "Update LoginToken failed when update mask!",
      ),
      ShadowLog.getLogsForTag("TokenMaskManager").map { it.type to it.msg },
    )
  }

  @Test
  fun aThrowingLoggerGoesToExceptionProcessorWithoutEscaping() {
    val thrown = IllegalStateException("logger down")
    manager.mLogger =
      object : TokenMaskManager.Logger() {
        override fun i(vararg messages: String) = throw thrown

        override fun e(vararg messages: String) = throw thrown
      }
    callback.onSuccess("mask")
    callback.onError(ResultError())
    // Both the success path and the failure path catch their logger's exception, which gives one
    // entry per call.
    assertEquals(listOf(thrown, thrown), ShadowLog.getLogsForTag("ExceptionProcessor").map { it.throwable })
  }
}
