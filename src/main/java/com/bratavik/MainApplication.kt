/*
 * Builds the React Native host lazily from the autolinked packages plus two packages registered by
 * hand, and loads React Native when the application is created.
 */
package com.bratavik

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that are not autolinked are added manually.
          add(NotificationTonePackage())
          add(ApkInstallerPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs after super.onCreate so the base application is set up before React Native loads.
    loadReactNative(this)
  }
}
