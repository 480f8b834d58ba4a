/*
 * Helpers that play the JS side of the bridge. They launch MainActivity, reach the host's React
 * context through the activity's application, look modules up by name, collect emitted events and
 * stand in for promises. Module callbacks are posted to the main looper, which Robolectric runs
 * only when told to, so JsPromise.await idles it while waiting.
 */
package us.fenmevan.back2home

import android.app.Activity
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity with the manifest's application, as Android does. */
fun launchApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

val Activity.reactContext get() = (application as ReactApplication).reactNativeHost.reactContext

/** Finds a module as JS's NativeModules does. */
inline fun <reified T> Activity.module(name: String) = reactContext.getNativeModule(name) as T

/** Subscribes to an event as JS does; the list collects each event's map. */
fun Activity.subscribe(eventName: String) =
  CopyOnWriteArrayList<Map<String, Any?>>().also { events ->
    reactContext.addDeviceEventListener(eventName) { events += (it as ReadableMap).toHashMap() }
  }

/** A JS promise: records how it settled. */
class JsPromise : Promise {
  /**
   * Opens on the first resolve or reject; a later settle still overwrites the fields, which lets a
   * test see a second reject.
   */
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  /** Waits until settled, running the main looper meanwhile as the app's main thread would. */
  fun await(seconds: Long = 5): JsPromise {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    // Polls in 10 ms steps and idles the looper after each miss. After the deadline, five seconds
    // by default, check throws IllegalStateException.
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      check(System.nanoTime() < deadline) { "the promise never settled" }
      shadowOf(Looper.getMainLooper()).idle()
    }
    return this
  }

  @Suppress("UNCHECKED_CAST")
  val map get() = (value as ReadableMap).toHashMap() as Map<String, Any?>
}
