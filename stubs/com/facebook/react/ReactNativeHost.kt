// Stand-in for React Native's application host types: the host builds one React context whose
// modules come from the application's packages, and invalidates them when it is torn down.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
  private var context: ReactApplicationContext? = null

  protected abstract fun getPackages(): List<ReactPackage>

  /** The running React context, started with every package's modules on first use. */
  val reactContext: ReactApplicationContext
    /**
     * React Native's host has no such property and builds its context through
     * ReactInstanceManager, in the background.
     */
    @Synchronized get() = context ?: ReactApplicationContext(application).also { ctx ->
      context = ctx
      ctx.modules = getPackages().flatMap { it.createNativeModules(ctx) }
    }

  /** Tears the host down: every module is invalidated. */
  @Synchronized
  fun clear() {
    context?.modules?.forEach { it.invalidate() }
    context = null
  }
}
