// Stand-in for Expo modules core: a module function and the host's real conversion of JSON-like
// arguments to its parameter types (String, Boolean, Int, Long, Double, Float, List, Map, nullable,
// Record with @Field, and a trailing Promise).
package expo.modules.kotlin.functions

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.rejectWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** A Function: runs at once on the caller's thread; its return value resolves the call. */
open class SyncFunction(
  val name: String,
  private val types: List<KType>,
  private val body: (Array<Any?>) -> Any?,
) {
  private val takesPromise = types.lastOrNull()?.classifier == Promise::class

  fun call(appContext: AppContext, args: List<Any?>, promise: Promise) {
    val settled = SettleOnce(promise)
    dispatch(appContext) {
      try {
        val converted = convertArguments(args, settled)
        val result = body(converted)
        if (!takesPromise) settled.resolve(result)
      } catch (error: Throwable) {
        settled.rejectWith(error)
      }
    }
  }

  protected open fun dispatch(appContext: AppContext, run: () -> Unit) = run()

  private fun convertArguments(args: List<Any?>, promise: Promise): Array<Any?> {
    val jsTypes = if (takesPromise) types.dropLast(1) else types
    if (args.size > jsTypes.size) {
      throw CodedException("ERR_INVALID_ARGS_NUMBER", "$name takes ${jsTypes.size} arguments, received ${args.size}", null)
    }
    val values = jsTypes.mapIndexed { index, type ->
      // Omitted trailing arguments count as undefined, which only a nullable parameter accepts.
      val value = args.getOrNull(index)
      try {
        convert(value, type)
      } catch (error: IllegalArgumentException) {
        throw CodedException("ERR_ARGUMENT_CAST", "Argument at index $index of $name: ${error.message}", error)
      }
    }
    return (if (takesPromise) values + promise else values).toTypedArray()
  }
}

/** An AsyncFunction: runs on the module queue, the main thread or a coroutine scope. */
class AsyncFunction(
  name: String,
  types: List<KType>,
  body: (Array<Any?>) -> Any?,
) : SyncFunction(name, types, body) {
  private var queue = Queues.DEFAULT
  private var scope: CoroutineScope? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun runOnQueue(scope: CoroutineScope) = apply { this.scope = scope }

  override fun dispatch(appContext: AppContext, run: () -> Unit) {
    val coroutineScope = scope
    when {
      coroutineScope != null -> coroutineScope.launch { run() }
      queue == Queues.MAIN -> appContext.mainHandler.post(run)
      else -> appContext.moduleQueue.execute(run)
    }
  }
}

/** Later settlements of one call are ignored, as they are in JS. */
private class SettleOnce(private val target: Promise) : Promise {
  @Volatile private var settled = false

  private fun first(): Boolean = synchronized(this) { !settled.also { settled = true } }

  override fun resolve(value: Any?) {
    if (first()) target.resolve(value)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (first()) target.reject(code, message, cause)
  }
}

internal fun convert(value: Any?, type: KType): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "Cannot assign null to a non-nullable ${name(type)}" }
    return null
  }
  val classifier = type.classifier as? KClass<*> ?: return value
  return when (classifier) {
    Any::class -> value
    String::class -> value as? String ?: mismatch(value, type)
    Boolean::class -> value as? Boolean ?: mismatch(value, type)
    Int::class -> (value as? Number ?: mismatch(value, type)).toInt()
    Long::class -> (value as? Number ?: mismatch(value, type)).toLong()
    Double::class -> (value as? Number ?: mismatch(value, type)).toDouble()
    Float::class -> (value as? Number ?: mismatch(value, type)).toFloat()
    List::class -> {
      val elementType = type.arguments.firstOrNull()?.type
      (value as? List<*> ?: mismatch(value, type)).map { if (elementType == null) it else convert(it, elementType) }
    }
    Map::class -> {
      val valueType = type.arguments.getOrNull(1)?.type
      (value as? Map<*, *> ?: mismatch(value, type)).entries.associate { (key, item) ->
        key.toString() to if (valueType == null) item else convert(item, valueType)
      }
    }
    else ->
      if (Record::class.java.isAssignableFrom(classifier.java)) {
        record(value as? Map<*, *> ?: mismatch(value, type), classifier.java)
      } else {
        require(classifier.java.isInstance(value)) { "Cannot convert ${value.javaClass.simpleName} to ${name(type)}" }
        value
      }
  }
}

private fun mismatch(value: Any, type: KType): Nothing =
  throw IllegalArgumentException("Cannot convert ${value.javaClass.simpleName} to ${name(type)}")

// KType's own text asks for kotlin-reflect, which the host does not carry.
private fun name(type: KType) = (type.classifier as? KClass<*>)?.simpleName ?: "value"

// Fills each @Field of a new record from the JS object's key; keys the caller omits keep the
// record's own defaults.
private fun record(map: Map<*, *>, type: Class<*>): Any {
  val constructor = type.getDeclaredConstructor().apply { isAccessible = true }
  val instance = constructor.newInstance()
  var current: Class<*>? = type
  while (current != null && current != Any::class.java) {
    for (field in current.declaredFields) {
      val annotation = field.getAnnotation(Field::class.java) ?: continue
      val key = annotation.key.ifEmpty { field.name }
      if (!map.containsKey(key)) continue
      field.isAccessible = true
      field.set(instance, javaValue(map[key], field.type, key))
    }
    current = current.superclass
  }
  return instance
}

private fun javaValue(value: Any?, type: Class<*>, key: String): Any? =
  when {
    value == null -> require(!type.isPrimitive) { "Field $key cannot be null" }.let { null }
    type == String::class.java -> value as? String ?: fieldMismatch(key, value)
    type == Boolean::class.javaPrimitiveType || type == java.lang.Boolean::class.java -> value as? Boolean ?: fieldMismatch(key, value)
    type == Int::class.javaPrimitiveType || type == java.lang.Integer::class.java -> (value as? Number ?: fieldMismatch(key, value)).toInt()
    type == Long::class.javaPrimitiveType || type == java.lang.Long::class.java -> (value as? Number ?: fieldMismatch(key, value)).toLong()
    type == Double::class.javaPrimitiveType || type == java.lang.Double::class.java -> (value as? Number ?: fieldMismatch(key, value)).toDouble()
    type.isInstance(value) -> value
    else -> fieldMismatch(key, value)
  }

private fun fieldMismatch(key: String, value: Any): Nothing =
  throw IllegalArgumentException("Field $key cannot take ${value.javaClass.simpleName}")
