/*
 * Builds one VpnBridgeModule and one PlayBillingModule on each call, both bound to the React
 * context given, for the host to expose to JS.
 */
package us.fenmevan.back2home

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands the app's native modules to the React Native host.
 */
class B2HPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(VpnBridgeModule(reactContext), PlayBillingModule(reactContext))
}
