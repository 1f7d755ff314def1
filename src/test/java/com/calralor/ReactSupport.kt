package com.calralor

import android.os.Looper
import android.view.View
import com.brightcove.player.edge.Catalog
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventListener
import com.calralor.brightcoveplayer.BrightcovePlayer
import com.calralor.modules.TrackingManager
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerRegistry
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.file.Paths
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import playbackserver.PlaybackServer

/** Launches MainActivity with the app's MainApplication, as Android would; React Native creates its context. */
fun launchMainActivity(): ActivityController<MainActivity> {
  // React Native re-posts a Choreographer frame callback on every frame; unpaused, idle() never returns.
  ShadowChoreographer.setPaused(true)
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  // React Native makes its context on a thread of its own
  val host = (controller.get().application as MainApplication).reactNativeHost
  eventually { host.reactInstanceManager.currentReactContext != null }
  return controller
}

/**
 * Turns the main loop for one frame. With the choreographer paused, a frame (and so the layout
 * pass that lifts the view tree's sync barrier) runs only when the clock moves.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/**
 * Lets time pass on the main loop, a frame at a time: the players' clocks run. (One long idleFor
 * would stop at a pending layout's sync barrier and jump the clock past the clocks' ticks.)
 */
fun idleFor(millis: Long) = repeat((millis / 20).toInt()) { idleMain() }

/**
 * Lets a started preroll play to its end. Only then does the Nielsen plugin stop its ad-playhead
 * timer, a thread of its own that would otherwise go on logging into the next tests.
 */
fun letTheAdEnd() = idleFor(5500)

/** Waits, turning the main loop, while other threads (a lookup, an HTTP request) do their part. */
fun eventually(condition: () -> Boolean): Boolean {
  repeat(200) {
    idleMain()
    if (condition()) return true
    Thread.sleep(25)
  }
  return false
}

/** Starts the stand-in playback server on a free port of this machine and points the catalog at it. */
fun startPlaybackServer(): PlaybackServer = PlaybackServer(0, Paths.get("stubs/playbackserver/videos")).also {
  System.setProperty(Catalog.BASE_URL_SETTING, it.baseUrl())
}

/** The JavaScript side of the started app, which first sets the tracking context, as the app's does. */
fun startWithTrackingContext(nielsen: Map<String, Any?>, started: ActivityController<MainActivity> = launchMainActivity()): JsSide =
    JsSide(started.get()).apply {
      module<TrackingManager>("TrackingManager").setContext(JavaOnlyMap(), jsMap(mapOf("nielsen" to nielsen)))
    }

/** Records the player's own events of [types]. */
fun BrightcovePlayer.record(vararg types: String): MutableList<Event> {
  val seen = mutableListOf<Event>()
  types.forEach { playerView.eventEmitter.on(it, EventListener { e -> seen += e }) }
  return seen
}

/** One event sent to JavaScript: the view's tag, the event's name and its data. */
data class JsEvent(val tag: Int, val name: String, val data: Map<String, Any?>)

/**
 * Plays React Native's JavaScript side for [activity]: the app's own modules and view managers,
 * resolved by name as the app's UIManager does, on a React context whose JavaScript half records
 * the events sent to it.
 */
class JsSide(val activity: MainActivity) {
  val instanceManager: ReactInstanceManager =
      (activity.application as MainApplication).reactNativeHost.reactInstanceManager
  val appContext = instanceManager.currentReactContext as ReactApplicationContext
  val events = mutableListOf<JsEvent>()
  private val emitter = fake<RCTEventEmitter> { m, args ->
    if (m.name == "receiveEvent") events += JsEvent(args[0] as Int, args[1] as String, (args[2] as WritableMap).toHashMap())
  }
  val context = BridgeReactContext(activity.application).apply {
    initializeWithInstance(fakeCatalystInstance(mapOf(RCTEventEmitter::class.java to emitter)))
    onHostResume(activity)
  }
  val themedContext = ThemedReactContext(context, activity)
  private val viewManagers = ViewManagerRegistry(instanceManager.getOrCreateViewManagers(appContext))
  private val managerOf = mutableMapOf<View, ViewManager<View, *>>()
  private var nextTag = 1

  /** A native module by the name JavaScript knows it by (its getName). */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = appContext.getNativeModule(name) as T

  @Suppress("UNCHECKED_CAST")
  fun <V : View> create(name: String, props: Map<String, Any?> = emptyMap()): V {
    val manager = manager(name)
    val view = manager.createView(nextTag++, themedContext, null, null, JSResponderHandler())
    managerOf[view] = manager
    update(view, props)
    return view as V
  }

  fun update(view: View, props: Map<String, Any?>) {
    if (props.isNotEmpty()) managerOf[view]!!.updateProperties(view, ReactStylesDiffMap(jsMap(props)))
  }

  /** Sizes and places [view] as React Native's UIManager does with the frame layout gave it. */
  fun layout(view: View, width: Int, height: Int) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
  }

  /** Puts [view] in the app's root view and lays it out. */
  fun mount(view: View, width: Int, height: Int) {
    activity.reactDelegate!!.reactRootView!!.addView(view)
    layout(view, width, height)
  }

  fun drop(view: View) = managerOf.remove(view)!!.onDropViewInstance(view)

  @Suppress("UNCHECKED_CAST")
  fun manager(name: String): ViewManager<View, *> = viewManagers.get(name) as ViewManager<View, *>

  fun eventNames(): List<String> = events.map { it.name }
}

/** A map as JavaScript hands it to native code. */
fun jsMap(values: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap().apply {
  values.forEach { (key, value) ->
    when (value) {
      null -> putNull(key)
      is Boolean -> putBoolean(key, value)
      is Int -> putInt(key, value)
      is Number -> putDouble(key, value.toDouble())
      is String -> putString(key, value)
      else -> putMap(key, jsMap(@Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)))
    }
  }
}

/** A java.lang.reflect.Proxy that answers every call with [handler] or else a default value. */
inline fun <reified T> fake(noinline handler: (Method, Array<out Any?>) -> Any? = { _, _ -> Unit }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
      when (m.name) {
        "toString" -> "fake ${T::class.java.simpleName}"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> handler(m, args ?: emptyArray()).takeUnless { it == Unit } ?: defaultValue(m.returnType)
      }
    } as T

fun defaultValue(type: Class<*>): Any? = when (type) {
  java.lang.Boolean.TYPE -> false
  Integer.TYPE -> 0
  java.lang.Long.TYPE -> 0L
  java.lang.Double.TYPE -> 0.0
  java.lang.Float.TYPE -> 0f
  else -> null
}

/** A CatalystInstance whose queues run at once on the calling thread and whose getJSModule hands out [jsModules]. */
fun fakeCatalystInstance(jsModules: Map<Class<*>, Any> = emptyMap()): CatalystInstance {
  val thread = fake<MessageQueueThread> { m, args ->
    when (m.name) {
      "runOnQueue" -> { (args[0] as Runnable).run(); true }
      "isOnThread", "isIdle" -> true
      else -> Unit
    }
  }
  val queues = fake<ReactQueueConfiguration> { m, _ -> if (m.name.endsWith("QueueThread")) thread else Unit }
  return fake<CatalystInstance> { m, args ->
    when (m.name) {
      "getReactQueueConfiguration" -> queues
      "getJSModule" -> jsModules[args[0]] ?: Unit
      else -> Unit
    }
  }
}
