/*
 * Zero-argument function object that calls the module's registerPushHandlers when invoked.
 */
package expo.modules.umeng

internal class RegisterPushHandlersAction(private val module: UmengFullModule) : () -> Unit {
  override fun invoke() = module.registerPushHandlers()
}
