// Stand-in for React Native, which is not served here: the host and package types that
// MainApplication uses, doing React Native's part for the app's native modules and nothing more.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** Makes one context over the application and asks each package once for its modules. */
class ReactHost(context: Context, packages: List<ReactPackage>) {
  val currentReactContext = ReactApplicationContext(context)
  private val nativeModules =
      packages.flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.getName() }

  /** Hands a module out by its getName(), as JS's NativeModules does. */
  fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}

/** The autolinked packages: this project autolinks none. */
class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; the stand-in has none. */
  @JvmStatic fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
