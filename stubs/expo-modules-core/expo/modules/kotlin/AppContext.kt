// Stand-in for Expo modules core: what a module reaches through `appContext`, and the host's side
// of it: registering modules, dispatching calls by name, lifecycle calls and events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.Executors

/** The JS runtime side: the React context whose JavaScriptContextHolder addresses the runtime. */
class RuntimeContext(val reactContext: ReactApplicationContext?)

class AppContext(
  val reactContext: Context?,
  val runtime: RuntimeContext = RuntimeContext(reactContext as? ReactApplicationContext),
) {
  @Volatile var currentActivity: Activity? = null

  val backgroundCoroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Receives every event a module sends: (module name, event name, body). */
  var onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  internal val mainHandler = Handler(Looper.getMainLooper())
  internal val moduleQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    return definition
  }

  fun definition(moduleName: String): ModuleDefinitionData =
    modules[moduleName]?.second ?: throw IllegalArgumentException("No module named $moduleName")

  fun module(moduleName: String): Module =
    modules[moduleName]?.first ?: throw IllegalArgumentException("No module named $moduleName")

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    val moduleName = modules.values.firstOrNull { it.first === module }?.second?.name ?: module.javaClass.simpleName
    onEvent(moduleName, name, body)
  }

  /**
   * Calls a module function the way JS does: [args] are JSON-like values (String, Boolean, Number,
   * List, Map, null). The outcome reaches [promise]; a thrown CodedException rejects with its code.
   */
  fun call(moduleName: String, function: String, args: List<Any?>, promise: Promise) {
    val target = definition(moduleName).functions[function]
    if (target == null) {
      promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $function in module $moduleName", null)
      return
    }
    target.call(this, args, promise)
  }

  fun onCreate() = modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }

  fun onDestroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    backgroundCoroutineScope.cancel()
    moduleQueue.shutdown()
  }

  fun onActivityEntersBackground() =
    modules.values.forEach { (_, definition) -> definition.onActivityEntersBackground.forEach { it() } }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    modules.values.forEach { (_, definition) -> definition.onActivityResult.forEach { it(activity, payload) } }
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: android.content.Intent?)

/** Turns what a body threw into the rejection JS sees. */
internal fun Promise.rejectWith(error: Throwable) {
  val cause = if (error is java.lang.reflect.InvocationTargetException) error.targetException else error
  if (cause is CodedException) {
    reject(cause.code, cause.message, cause)
  } else {
    reject("ERR_UNEXPECTED", cause.message ?: cause.toString(), cause)
  }
}
