// Stand-in for Expo modules core: the definition DSL. The reified overloads capture each lambda
// parameter's type, so the host can convert JSON-like arguments to it.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.functions.SyncFunction
import kotlin.reflect.typeOf

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val events: List<String>,
  val functions: Map<String, SyncFunction>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build(javaClass.simpleName)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val constants = linkedMapOf<String, Any?>()
  private val events = mutableListOf<String>()
  @PublishedApi internal val functions = linkedMapOf<String, SyncFunction>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onBackground = mutableListOf<() -> Unit>()
  private val onResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Constants(vararg pairs: Pair<String, Any?>) { constants.putAll(pairs) }

  fun Events(vararg names: String) { events.addAll(names) }

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun OnActivityEntersBackground(body: () -> Unit) { onBackground += body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onResult += body }

  @PublishedApi internal fun <F : SyncFunction> add(function: F): F = function.also { functions[it.name] = it }

  fun <R> Function(name: String, body: () -> R) = add(SyncFunction(name, emptyList()) { body() })

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(SyncFunction(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(SyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(SyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(SyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  })

  // Not generic, so a lambda without parameters picks this over the one-parameter overload.
  fun AsyncFunction(name: String, body: () -> Any?) = add(AsyncFunction(name, emptyList()) { body() })

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(AsyncFunction(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  })

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  })

  internal fun build(fallbackName: String) =
    ModuleDefinitionData(
      name ?: fallbackName,
      constants,
      events,
      functions,
      onCreate,
      onDestroy,
      onBackground,
      onResult,
    )
}
