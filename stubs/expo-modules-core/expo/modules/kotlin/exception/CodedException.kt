// Stand-in for Expo modules core: an error that crosses to JS as (code, message).
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
