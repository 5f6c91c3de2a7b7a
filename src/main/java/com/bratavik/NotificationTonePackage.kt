/*
 * Gives React Native's host a one-item module list: a NotificationToneModule built on the host's
 * shared context.
 */
package com.bratavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class NotificationTonePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NotificationToneModule(reactContext))
}
