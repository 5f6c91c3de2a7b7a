/*
 * Drives ApkInstallerModule as the JS side would: DownloadPlayer sets what DownloadManager reports
 * and runs the module's poller, and SettledPromise records each outcome. Each test checks the
 * rejection or resolution code, the progress events, the requests left in DownloadManager and any
 * activity started.
 */
package com.bratavik

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val installer = app.reactHost.getNativeModule("ApkInstaller") as ApkInstallerModule
  private val player = DownloadPlayer(app)
  private val events = mutableListOf<Any?>()
  /**
   * One promise is reused across calls in a test, and settled keeps only the latest outcome.
   */
  private val promise = SettledPromise()
  private val url = "https://updates.example.com/merch.apk"

  @Before
  fun setUp() {
    // FileProvider keeps its roots per authority for the JVM; each test has new folders.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    // Robolectric keeps this flag across tests; a new device has not granted it.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Collects every apkDownloadProgress payload in emission order for the progress assertion.
    app.reactHost.currentReactContext.addListener("apkDownloadProgress") { events.add(it) }
  }

  @Test
  fun downloadsChecksAndOpensTheInstaller() {
    allowInstalls(app, installerFound = true)
    installer.downloadAndInstall(url, "merch.apk", promise)
    // With 0 bytes of an unknown (-1) total, the module emits 0.0.
    player.report(0, DownloadManager.STATUS_RUNNING)
    player.report(0, DownloadManager.STATUS_RUNNING, 5_000_000L, 10_000_000L)
    // All bytes are in but the status is still RUNNING, so progress is held at 99.0; 100.0 comes
    // only with STATUS_SUCCESSFUL.
    player.report(0, DownloadManager.STATUS_RUNNING, 10_000_000L, 10_000_000L)
    // The file must be on disk before the success report, since completion checks and opens it.
    player.write("merch.apk")
    player.report(0, DownloadManager.STATUS_SUCCESSFUL)

    assertEquals(listOf(0.0, 50.0, 99.0, 100.0), events)
    assertEquals("resolved installer_opened", promise.settled)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals(APK_URI, opened.dataString)
    assertEquals(APK_TYPE, opened.type)
    // The installer gets a read grant on the content URI, not a file path.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test
  fun rejectsWhatItCannotDownload() {
    installer.downloadAndInstall("http://updates.example.com/merch.apk", "merch.apk", promise)
    assertEquals("rejected INVALID_URL", promise.settled)
    installer.downloadAndInstall(url, "merch.zip", promise)
    assertEquals("rejected INVALID_FILE_NAME", promise.settled)
    // A throwaway promise holds the first, still pending download, so the next call hits the
    // in-progress check.
    installer.downloadAndInstall(url, "merch.apk", SettledPromise())
    installer.downloadAndInstall(url, "merch.apk", promise)
    assertEquals("rejected DOWNLOAD_IN_PROGRESS", promise.settled)
    assertEquals(1, shadowOf(player.manager).requestCount)
  }

  @Test
  fun failedDownloadIsRemovedAndRejected() {
    installer.downloadAndInstall(url, "merch.apk", promise)
    player.report(0, DownloadManager.STATUS_FAILED)
    assertEquals("rejected DOWNLOAD_FAILED", promise.settled)
    // Zero requests left means the failed entry was removed from DownloadManager.
    assertEquals(0, shadowOf(player.manager).requestCount)
  }

  @Test
  fun completedDownloadThatIsNotThisAppIsDeleted() {
    installer.downloadAndInstall(url, "merch.apk", promise)
    player.report(0, DownloadManager.STATUS_RUNNING)
    val file = player.write("merch.apk", "not an archive".toByteArray())
    // Status is set without runOneTask; the DOWNLOAD_COMPLETE broadcast for id 0 and an idle main
    // looper deliver the completion.
    shadowOf(shadowOf(player.manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
    ShadowLooper.idleMainLooper()
    assertEquals("rejected INVALID_APK", promise.settled)
    // Bytes that are not an archive fail the APK check, so the file is deleted and no installer
    // opens.
    assertFalse(file.exists())
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun asksForInstallPermissionThenRetryReusesTheFile() {
    installer.downloadAndInstall(url, "merch.apk", promise)
    player.write("merch.apk")
    player.report(0, DownloadManager.STATUS_SUCCESSFUL)
    // setUp left install permission ungranted, so success ends in this code and in the system
    // settings page for this package.
    assertEquals("rejected INSTALL_PERMISSION_REQUIRED", promise.settled)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.bratavik.merch", settings.dataString)

    allowInstalls(app, installerFound = false)
    // The retry reuses the downloaded file, so requestCount stays 1; nothing resolves the install
    // intent, hence INSTALLER_NOT_FOUND.
    installer.downloadAndInstall(url, "merch.apk", promise)
    assertEquals("rejected INSTALLER_NOT_FOUND", promise.settled)
    assertEquals(1, shadowOf(player.manager).requestCount)
  }

  @Test
  fun cancelRemovesTheDownloadAndAllowsANewOne() {
    installer.downloadAndInstall(url, "merch.apk", promise)
    val partial = player.write("merch.apk", ByteArray(10))
    // Cancelling removes the DownloadManager entry and the partial file and rejects the pending
    // promise.
    installer.cancelDownload()
    assertEquals("rejected DOWNLOAD_CANCELLED", promise.settled)
    assertEquals(0, shadowOf(player.manager).requestCount)
    assertFalse(partial.exists())

    val next = SettledPromise()
    installer.downloadAndInstall(url, "merch.apk", next)
    assertNull(next.settled)
    assertEquals(1, shadowOf(player.manager).requestCount)

    // Cancelled from the system notification: the entry is removed outside the module.
    player.manager.remove(1L)
    // The module notices the vanished entry only once the main looper runs.
    ShadowLooper.idleMainLooper()
    assertEquals("rejected DOWNLOAD_CANCELLED", next.settled)
  }
}
