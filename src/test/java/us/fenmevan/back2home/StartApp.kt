/*
 * A runnable smoke check: launching MainActivity builds the host's React context, and the printout
 * lists each registered module by its getName.
 */
package us.fenmevan.back2home

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host and prints the modules that the host registered. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = launchApp().get()
    println("Started ${activity.javaClass.name} in ${activity.application.javaClass.name}; modules:")
    activity.reactContext.modules.forEach { println("  ${it.getName()}") }
  }
}
