// Stand-in for Expo modules core (not served as anything that runs here): the promise a module
// settles for one JS call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
