// Stand-in for React Native's bridge context and module types: modules are found by name, activity
// results reach the listeners, and events emitted to JS reach whoever subscribed.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

/**
 * The context argument is dropped in this stub; React Native's module keeps it for
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal var modules: List<NativeModule> = emptyList()
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val subscribers = ConcurrentHashMap<String, MutableList<(Any?) -> Unit>>()

  /** The resumed activity, or null. */
  @Volatile var currentActivity: Activity? = null
    private set

  /** Finds a module as JS's NativeModules does. */
  fun getNativeModule(name: String): NativeModule? = modules.find { it.getName() == name }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners += listener
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause() {
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  /** Subscribes to an event, as JS's DeviceEventEmitter.addListener does. */
  fun addDeviceEventListener(eventName: String, listener: (Any?) -> Unit) {
    subscribers.getOrPut(eventName) { CopyOnWriteArrayList() } += listener
  }

  /**
   * Any interface asked for gets this emitter, which calls this context's listeners at once on the
   * caller's thread, unlike React Native, which sends the event to JS.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(RCTDeviceEventEmitter { name, data -> subscribers[name]?.forEach { it(data) } })
}

class ReactApplicationContext(context: Context) : ReactContext(context)
