@file:OptIn(FrameworkAPI::class, UnstableReactNativeAPI::class)

package com.lordenia.bd

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.mobile.auth.gatewayauth.manager.updateTokenMask
import com.torbetra.container.inhost.TorbeTraInHostModule
import expo.modules.bidaifloatingvideo.BidaiFloatingVideoModule
import expo.modules.bidaifolderupload.BidaiFolderUploadModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.OnActivityResultPayload
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.tifenxialocaldevtools.TifenxiaLocalDevToolsOverlayModule
import expo.modules.umeng.UmengFullModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture

/**
 * The example host: does the Expo host's part for the app's modules under Robolectric. It creates
 * the modules as the app's module list would, gives them an AppContext with a real Activity, runs
 * OnCreate, then dispatches calls by module and function name.
 */
class ExampleHost(val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) {
  data class Outcome(val value: Any?, val code: String? = null, val message: String? = null) {
    val rejected get() = code != null
  }

  data class Event(val module: String, val name: String, val body: Map<String, Any?>?)

  /** The address the React context's JavaScriptContextHolder hands out (0: no JS runtime). */
  @Volatile var runtimeAddress = 0L

  val reactContext =
    object : BridgeReactContext(activity.application) {
      override fun getJavaScriptContextHolder() = JavaScriptContextHolder(runtimeAddress)
    }
  val appContext = AppContext(reactContext).also { it.currentActivity = activity }
  val events = mutableListOf<Event>()
  var onEvent: (Event) -> Unit = {}

  init {
    appContext.onEvent = { module, name, body ->
      val event = Event(module, name, body)
      synchronized(events) { events += event }
      onEvent(event)
    }
    listOf<Module>(
      TorbeTraInHostModule(),
      UmengFullModule(),
      BidaiFloatingVideoModule(),
      BidaiFolderUploadModule(),
      TifenxiaLocalDevToolsOverlayModule(),
    ).forEach { appContext.register(it) }
    appContext.onCreate()
  }

  /** Calls [function] of [module] with JSON-like [args] and waits, the main looper's clock following real time, until it settles. */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 30_000): Outcome {
    val outcome = dispatch(module, function, args)
    check(pass(timeoutMs) { outcome.isDone }) { "$module.$function did not settle in $timeoutMs ms" }
    return outcome.get()
  }

  /**
   * Starts [function] of [module] without waiting for it to settle, as JS does when it keeps the promise for
   * later. Returns once what the call queued on the module queue or the main thread has run.
   */
  fun start(module: String, function: String, vararg args: Any?): CompletableFuture<Outcome> {
    val outcome = dispatch(module, function, args)
    val queued = appContext.moduleQueue.submit {}
    while (!queued.isDone) {
      idle()
      Thread.sleep(1)
    }
    idle()
    return outcome
  }

  private fun dispatch(module: String, function: String, args: Array<out Any?>) =
    CompletableFuture<Outcome>().also { outcome ->
      appContext.call(module, function, args.toList(), object : Promise {
        override fun resolve(value: Any?) { outcome.complete(Outcome(value)) }

        override fun reject(code: String, message: String?, cause: Throwable?) { outcome.complete(Outcome(null, code, message)) }
      })
    }

  /**
   * Runs the main looper with its clock following real time, as time passes on a device, until [done] holds or
   * [limitMs] has passed (the clock moves no further than that). Answers whether [done] held.
   */
  fun pass(limitMs: Long, done: () -> Boolean = { false }): Boolean {
    val start = System.nanoTime()
    var moved = 0L
    while (true) {
      idle()
      if (done()) return true
      if (moved >= limitMs) return false
      Thread.sleep(5)
      val now = minOf((System.nanoTime() - start) / 1_000_000, limitMs)
      advance(now - moved)
      moved = now
    }
  }

  /** Runs what is due on the main looper. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Moves the main looper's clock on at once, running what falls due. */
  fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Sets the application's manifest meta-data, as the app's manifest would. */
  fun metaData(entries: Map<*, *>) {
    val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
    info.applicationInfo!!.metaData = Bundle().apply { entries.forEach { (key, value) -> putString(key as String, value as String) } }
  }

  fun destroy() {
    appContext.onDestroy()
    idle()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      require(args.size == 1) { "usage: ExampleHost <file of calls>" }
      System.setProperty("example.calls", File(args[0]).absolutePath)
      val result = JUnitCore.runClasses(Run::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** JSON text for a result or event body. */
    fun json(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

    fun plain(value: Any?): Any? =
      when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
      }

    // A line: an optional `name =`, the call or step, its JSON arguments, and an optional `&`.
    private val LINE = Regex("""(?:(\w+)\s*=\s*)?(\S+)\s*(.*?)\s*(&?)""")
    private val REFERENCE = Regex("""\$(\w+)(?:\.(\w+))?""")

    /**
     * [value] with each `$name` or `$name.key` that [names] holds put in: a string that is only the reference
     * takes the value itself, a longer one its text. Other `$` text stays as it is.
     */
    private fun resolve(value: Any?, names: Map<String, Any?>): Any? {
      fun lookup(match: MatchResult): Any? {
        val (name, key) = match.destructured
        return when {
          name !in names -> match.value
          key.isEmpty() -> names[name]
          else -> (names[name] as? Map<*, *>)?.get(key)
        }
      }
      return when (value) {
        is String -> {
          val whole = REFERENCE.matchEntire(value)
          if (whole != null) lookup(whole) else REFERENCE.replace(value) { lookup(it).let { found -> found as? String ?: json(found) } }
        }
        is List<*> -> value.map { resolve(it, names) }
        is Map<*, *> -> value.mapValues { resolve(it.value, names) }
        else -> value
      }
    }
  }

  /**
   * Reads the file of calls, one a line: `Module.function [json arguments]` or a host step `@step [json arguments]`,
   * either led by `name =` to keep its result, which later arguments use as `"$name"` or `"$name.key"`. A call
   * that ends in `&` starts without waiting: its outcome is printed under its name when it settles, and
   * `@await ["name"]` waits for that. `$files`, `$cache` and `$data` are the app's folders. Lines starting with #
   * are comments.
   */
  @RunWith(RobolectricTestRunner::class)
  class Run {
    @Test
    fun run() {
      val host = ExampleHost()
      host.onEvent = { println("~ ${it.module}.${it.name} ${json(it.body)}") }
      val context = host.reactContext
      val names = Collections.synchronizedMap(mutableMapOf<String, Any?>("files" to context.filesDir.path, "cache" to context.cacheDir.path, "data" to context.applicationInfo.dataDir))
      val started = mutableMapOf<String, CompletableFuture<*>>()
      File(System.getProperty("example.calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        println("> $line")
        val (name, head, arguments, background) = LINE.matchEntire(line)!!.destructured
        val args = resolve(plain(JSONArray(arguments.ifEmpty { "[]" })), names) as List<*>
        fun report(outcome: Outcome): String {
          if (!outcome.rejected && name.isNotEmpty()) names[name] = outcome.value
          return if (outcome.rejected) "! ${outcome.code}: ${outcome.message}" else "= ${json(outcome.value)}"
        }
        val (module, function) = head.substringBefore('.') to head.substringAfter('.')
        when {
          head == "@await" -> started.getValue(args[0] as String).let { check(host.pass(30_000) { it.isDone }) { "${args[0]} did not settle" } }
          head.startsWith("@") -> println("= ${json(host.step(head.substring(1), args).also { if (name.isNotEmpty()) names[name] = it })}")
          background.isNotEmpty() -> started[name] = host.start(module, function, *args.toTypedArray()).thenAccept { println("$name ${report(it)}") }
          else -> println(report(host.call(module, function, *args.toTypedArray())))
        }
      }
      host.destroy()
    }
  }

  /** Host steps a file of calls can take besides module calls. */
  fun step(name: String, args: List<*>): Any? =
    when (name) {
      "wait" -> pass((args[0] as Number).toLong()).let { null }
      // A file the user made (or a folder of them; a relative path is read beside the file of calls) is put at a
      // path or file URI in the app's storage.
      "copy" -> File(System.getProperty("example.calls")).resolveSibling(args[0] as String).copyRecursively(File(Uri.parse(args[1] as String).path!!), overwrite = true)
      "metadata" -> metaData(args[0] as Map<*, *>)
      "background" -> appContext.onActivityEntersBackground().also { idle() }
      // Another app returns [requestCode, resultCode] to the activity, which the Expo host hands to the modules.
      "activityResult" -> appContext.onActivityResult(activity, OnActivityResultPayload((args[0] as Number).toInt(), (args[1] as Number).toInt(), null))
      "constants" -> appContext.definition(args[0] as String).constants
      "folder", "bubble" -> folderStep(name, args)
      "video" -> videoStep(args)
      "hermes" -> HermesSteps.step(this, args)
      "inhost" -> InHostSteps.step(this, args)
      "umeng" -> UmengSteps.step(this, args)
      "tokenmask" -> updateTokenMask()
      else -> throw IllegalArgumentException("Unknown host step @$name")
    }
}

/** [root] and every view under it, depth first. */
fun views(root: View): List<View> =
  listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The hex digest of [bytes] by [algorithm] (SHA-256, MD5). */
fun hex(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
