/*
 * Runs one session as the JS side would and prints each result: two tone requests, a download that
 * finishes and tries to install, a retry after installs are allowed, and a second download that is
 * cancelled. It shares DownloadPlayer, SettledPromise and allowInstalls with the module tests.
 */
package com.bratavik

import android.app.DownloadManager
import android.media.ToneGenerator
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The README's start command: Robolectric is Android and starts MainApplication from the manifest;
 * this plays the JS side, which calls both modules through the application's reactHost.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  /**
   * Pops the next started activity, and expects one to exist.
   */
  private fun opened(app: MainApplication) =
      shadowOf(app).nextStartedActivity.let { "${it.action} ${it.dataString}" }

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val host = app.reactHost
    println("Started ${app.javaClass.name} for ${app.packageName}")

    val tone = host.getNativeModule("NotificationTone") as NotificationToneModule
    tone.playTone("new_comanda")
    tone.playTone("pedido_listo")
    // One second covers the 170 ms delay of the second BEEP2.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    ShadowToneGenerator.getPlayedTones().forEach {
      // Only ACK and BEEP2 are played, so any non-ACK type is BEEP2.
      val name = if (it.type() == ToneGenerator.TONE_PROP_ACK) "TONE_PROP_ACK" else "TONE_PROP_BEEP2"
      println("NotificationTone played $name for ${it.duration().toMillis()} ms")
    }

    val installer = host.getNativeModule("ApkInstaller") as ApkInstallerModule
    host.currentReactContext.addListener("apkDownloadProgress") { println("apkDownloadProgress $it") }
    val player = DownloadPlayer(app)
    val url = "https://updates.example.com/merch.apk"
    val promise = SettledPromise()
    installer.downloadAndInstall(url, "merch.apk", promise)
    player.report(0, DownloadManager.STATUS_RUNNING)
    // 2,400,000 of 9,600,000 bytes prints progress 25.0.
    player.report(0, DownloadManager.STATUS_RUNNING, 2_400_000L, 9_600_000L)
    player.write("merch.apk")
    player.report(0, DownloadManager.STATUS_SUCCESSFUL)
    println("downloadAndInstall ${promise.settled}; opened ${opened(app)}")

    // The user allows installs from this app; the device's package installer is there.
    allowInstalls(app, installerFound = true)
    val retry = SettledPromise()
    installer.downloadAndInstall(url, "merch.apk", retry)
    // The retry must reuse the finished file, and a second request would fail this check.
    check(shadowOf(player.manager).requestCount == 1)
    println("Reintentar instalación ${retry.settled} with no new download; opened ${opened(app)}")

    val cancelled = SettledPromise()
    // A new file name gets a new request, id 1, which cancelDownload removes.
    installer.downloadAndInstall(url, "merch-2.apk", cancelled)
    installer.cancelDownload()
    println("second download, cancelDownload: ${cancelled.settled}; removed: ${shadowOf(player.manager).getRequest(1) == null}")
  }
}
