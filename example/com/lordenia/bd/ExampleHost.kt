@file:OptIn(FrameworkAPI::class, UnstableReactNativeAPI::class)

package com.lordenia.bd

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.torbetra.container.inhost.TorbeTraInHostModule
import expo.modules.bidaifloatingvideo.BidaiFloatingVideoModule
import expo.modules.bidaifolderupload.BidaiFolderUploadModule
import expo.modules.kotlin.AppContext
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
import java.time.Duration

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

  /** Calls [function] of [module] with JSON-like [args] and waits (running the main looper) until it settles. */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 30_000): Outcome {
    var outcome: Outcome? = null
    val promise =
      object : Promise {
        override fun resolve(value: Any?) { outcome = Outcome(value) }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          outcome = Outcome(null, code, message)
        }
      }
    appContext.call(module, function, args.toList(), promise)
    val deadline = System.currentTimeMillis() + timeoutMs
    while (outcome == null) {
      check(System.currentTimeMillis() < deadline) { "$module.$function did not settle in $timeoutMs ms" }
      idle()
      if (outcome == null) Thread.sleep(5)
    }
    return outcome!!
  }

  /** Runs what is due on the main looper. */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Moves the main looper's clock on, running what falls due. */
  fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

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
  }

  /**
   * Reads the file of calls, one a line: `Module.function [json arguments]`, or a host step
   * `@step [json arguments]`. Lines starting with # are comments.
   */
  @RunWith(RobolectricTestRunner::class)
  class Run {
    @Test
    fun run() {
      val host = ExampleHost()
      host.onEvent = { println("~ ${it.module}.${it.name} ${json(it.body)}") }
      File(System.getProperty("example.calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        val head = line.substringBefore(' ')
        val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
        println("> $line")
        if (head.startsWith("@")) {
          println("= ${json(host.step(head.substring(1), args))}")
        } else {
          val outcome = host.call(head.substringBefore('.'), head.substringAfter('.'), *args.toTypedArray())
          println(if (outcome.rejected) "! ${outcome.code}: ${outcome.message}" else "= ${json(outcome.value)}")
        }
      }
      host.destroy()
    }
  }

  /** Host steps a file of calls can take besides module calls. */
  fun step(name: String, args: List<*>): Any? =
    when (name) {
      "wait" -> advance((args[0] as Number).toLong())
      "background" -> appContext.onActivityEntersBackground().also { idle() }
      "constants" -> appContext.definition(args[0] as String).constants
      "folder", "bubble" -> folderStep(name, args)
      "video" -> videoStep(args)
      "hermes" -> HermesSteps.step(this, args)
      "inhost" -> InHostSteps.step(this, args)
      "artifacts" -> ArtifactSteps.step(this, args)
      "umeng" -> UmengSteps.step(this, args)
      else -> throw IllegalArgumentException("Unknown host step @$name")
    }
}

/** [root] and every view under it, depth first. */
fun views(root: View): List<View> =
  listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
