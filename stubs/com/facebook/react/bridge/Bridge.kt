// Stand-in for React Native, which is not served here: the bridge types that the native modules use.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(
    @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext
) : NativeModule

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}

/** A Context over the application that carries device events to the JS side's listeners. */
class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
  private val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()
  private val deviceEventEmitter =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          listeners[eventName]?.forEach { it(data) }
        }
      }

  /** The JS side's subscription, as DeviceEventEmitter.addListener. */
  fun addListener(eventName: String, listener: (Any?) -> Unit) {
    listeners.getOrPut(eventName) { mutableListOf() }.add(listener)
  }

  fun <T : Any> getJSModule(jsModule: Class<T>): T = jsModule.cast(deviceEventEmitter)
}
