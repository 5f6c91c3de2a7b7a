/*
 * Checks that Robolectric builds MainApplication from the manifest and that its reactHost hands
 * out both native modules by their JS names.
 */
package com.bratavik

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startsFromTheManifestWithBothModules() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val host = (app as MainApplication).reactHost
    // Lookup goes by getName(), so a renamed module fails here.
    assertTrue(host.getNativeModule("NotificationTone") is NotificationToneModule)
    assertTrue(host.getNativeModule("ApkInstaller") is ApkInstallerModule)
  }
}
