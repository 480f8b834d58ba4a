// Stand-in for React Native's device event emitter interface; ReactContext.getJSModule serves it.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
