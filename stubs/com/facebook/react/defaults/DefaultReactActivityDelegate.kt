// Stand-in for React Native's default activity delegate and new-architecture switch.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  /**
   * Always true here; React Native's is false until load() turns it on.
   */
  val fabricEnabled: Boolean = true
}
