// Stand-in for React Native's ReactActivityDelegate: the activity's lifecycle and results reach the
// React context of the application's host.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  mainComponentName: String?,
) {
  private val reactContext get() = (activity.application as ReactApplication).reactNativeHost.reactContext

  /** Starts the host, and with it the modules, before the first frame. */
  open fun onCreate(savedInstanceState: Bundle?) {
    // Only builds the context, whereas React Native's delegate also renders a root view.
    reactContext
  }

  open fun onResume() = reactContext.onHostResume(activity)

  open fun onPause() = reactContext.onHostPause()

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
}
