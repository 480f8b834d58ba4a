/*
 * The host object is created once with the application and serves every activity, and B2HPackage
 * is its only package, so no other native modules are registered.
 */
package us.fenmevan.back2home

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * The app's application, named in the manifest. Its React Native host serves the app's own
 * package, so JS finds B2HVpnBridge and B2HPlayBilling.
 */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(B2HPackage())
    }
}
