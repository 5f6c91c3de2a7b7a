/*
 * Downloads an APK update over HTTPS with DownloadManager into the app's external downloads
 * folder, checks that the archive's package name matches this app, then opens the system
 * installer. JavaScript gets one promise per request plus "apkDownloadProgress" events. After
 * enqueue, two paths watch the download: a completion broadcast receiver and a 500 ms main-thread
 * polling loop. Either path can call handleDownloadFinished, and completionHandled makes the
 * finishing work run once. The shared fields downloadId, activePromise, activeFileName and
 * completionHandled tie the paths together. Cancel, failure and error paths each stop polling,
 * unregister the receiver, reset downloadId and settle the promise.
 */
package com.bratavik

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class ApkInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * The promise of the current request; resolveActive and rejectActive clear it before settling,
   * so it is settled at most once.
   */
  private var activePromise: Promise? = null
  private var activeFileName: String? = null
  private var downloadReceiver: BroadcastReceiver? = null
  private var progressHandler: Handler? = null
  private var progressRunnable: Runnable? = null
  /**
   * -1 means nothing is enqueued; it is set from enqueue and reset to -1 by every finishing path.
   */
  private var downloadId: Long = -1L
  /**
   * Set by the first finishing path so later poll ticks or broadcasts do nothing; reset to false
   * when a new request starts.
   */
  private var completionHandled = false

  override fun getName(): String = "ApkInstaller"

  @ReactMethod
  fun downloadAndInstall(apkUrl: String, fileName: String, promise: Promise) {
    if (!apkUrl.startsWith("https://")) {
      promise.reject("INVALID_URL", "La actualización debe descargarse mediante HTTPS.")
      return
    }

    // One request at a time: either field still set means an earlier request has not finished.
    if (activePromise != null || downloadId != -1L) {
      promise.reject("DOWNLOAD_IN_PROGRESS", "Ya existe una actualización en descarga.")
      return
    }

    try {
      // Keeps only the last path segment, so "../../x.apk" becomes "x.apk" and the target stays
      // inside the downloads folder.
      val safeFileName = File(fileName).name
      if (!safeFileName.endsWith(".apk", ignoreCase = true)) {
        promise.reject("INVALID_FILE_NAME", "El archivo de actualización no es un APK válido.")
        return
      }

      val downloadsDir = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      if (downloadsDir == null) {
        promise.reject("STORAGE_ERROR", "No se encontró el directorio de descargas.")
        return
      }

      // State is set only after the checks above pass, so early rejects leave the module idle;
      // from here on, errors settle the promise through rejectActive.
      activePromise = promise
      activeFileName = safeFileName
      completionHandled = false
      val downloadManager =
          reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

      // If the same APK archive was already downloaded, avoid transferring it again.
      val existingFile = File(downloadsDir, safeFileName)
      // An existing file is reused only if it parses as this app's package; otherwise it is
      // deleted and downloaded again.
      if (isValidApk(existingFile)) {
        sendEvent("apkDownloadProgress", 100.0)
        launchInstaller(existingFile)
        return
      }

      // The stale file is removed so the new download is written under safeFileName, the name
      // getDownloadFile resolves later.
      if (existingFile.exists() && !existingFile.delete()) {
        rejectActive("STORAGE_ERROR", "No se pudo reemplazar la descarga anterior.")
        return
      }

      val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
        setTitle("Actualizando CN POS")
        setDescription("Descargando nueva versión...")
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setDestinationInExternalFilesDir(
            reactContext,
            Environment.DIRECTORY_DOWNLOADS,
            safeFileName,
        )
        setMimeType("application/vnd.android.package-archive")
        setAllowedOverMetered(true)
        // Metered networks are allowed, roaming is not.
        setAllowedOverRoaming(false)
        addRequestHeader(
            "User-Agent",
            "AndroidDownloadManager/${Build.VERSION.RELEASE} BrataVik",
        )
        addRequestHeader("Accept", "application/vnd.android.package-archive,*/*")
      }
      // Both watchers read downloadId, so it must be assigned before the receiver and the polling
      // start.
      downloadId = downloadManager.enqueue(request)
      registerDownloadReceiver(downloadManager)
      startProgressPolling(downloadManager)
    } catch (error: Exception) {
      // Any failure while starting undoes the partial setup and rejects the promise stored above.
      stopProgressPolling()
      unregisterDownloadReceiver()
      downloadId = -1L
      rejectActive(
          "DOWNLOAD_ERROR",
          error.message ?: "Error al iniciar la descarga.",
      )
    }
  }

  /**
   * completionHandled is set first; because this method is synchronized with the finishing
   * methods, a broadcast or poll tick that arrives afterwards returns early.
   */
  @ReactMethod
  @Synchronized
  fun cancelDownload() {
    completionHandled = true
    stopProgressPolling()
    if (downloadId != -1L) {
      val downloadManager =
          reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      downloadManager.remove(downloadId)
      downloadId = -1L
    }
    unregisterDownloadReceiver()
    activeFileName?.let { fileName ->
      getDownloadFile(fileName)?.takeIf { it.exists() }?.delete()
    }
    rejectActive("DOWNLOAD_CANCELLED", "Descarga cancelada.")
  }

  /**
   * Each run queries the row once. It reschedules itself after 500 ms only for pending, running,
   * paused or unrecognised statuses, and hands success or failure to the finishing methods.
   */
  private fun startProgressPolling(downloadManager: DownloadManager) {
    stopProgressPolling()
    val handler = Handler(Looper.getMainLooper())
    progressHandler = handler
    val runnable = object : Runnable {
      override fun run() {
        val currentId = downloadId
        // A runnable that was already posted when state was reset exits without rescheduling.
        if (currentId == -1L) return
        val cursor: Cursor
        try {
          val query = DownloadManager.Query().setFilterById(currentId)
          cursor = downloadManager.query(query)
        } catch (error: Exception) {
          finishWithError("DOWNLOAD_ERROR", error.message ?: "No se pudo consultar el progreso de descarga.")
          return
        }
        try {
          cursor.use {
            if (!it.moveToFirst()) {
              // enqueue has already written the row, so a missing one was removed outside this
              // module, e.g. cancelled from the system notification.
              finishWithError("DOWNLOAD_CANCELLED", "Descarga cancelada.")
              return@use
            }

            when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
              DownloadManager.STATUS_RUNNING,
              DownloadManager.STATUS_PENDING,
              DownloadManager.STATUS_PAUSED -> {
                val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // The value is capped at 99 so that 100 is sent only on completion. For example,
                // 4,500,000 of 9,000,000 bytes gives 50, and an unknown total gives 0.
                val progress = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 99) else 0
                sendEvent("apkDownloadProgress", progress.toDouble())
                handler.postDelayed(this, 500L)
              }
              DownloadManager.STATUS_SUCCESSFUL -> handleDownloadFinished(downloadManager, currentId)
              DownloadManager.STATUS_FAILED -> {
                val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                failDownload(downloadManager, currentId, reason)
              }
              else -> handler.postDelayed(this, 500L)
            }
          }
        } catch (error: Exception) {
          finishWithError("DOWNLOAD_ERROR", error.message ?: "No se pudo consultar el progreso de descarga.")
        }
      }
    }
    progressRunnable = runnable
    handler.post(runnable)
  }

  private fun stopProgressPolling() {
    progressRunnable?.let { progressHandler?.removeCallbacks(it) }
    progressHandler = null
    progressRunnable = null
  }

  private fun registerDownloadReceiver(downloadManager: DownloadManager) {
    unregisterDownloadReceiver()

    val receiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) {
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // The broadcast carries the id of the finished download; any id other than the current
            // one is ignored.
            if (completedId != downloadId) {
              return
            }
            handleDownloadFinished(downloadManager, completedId)
          }
        }

    downloadReceiver = receiver

    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33, registerReceiver takes an export flag; RECEIVER_EXPORTED lets the system
      // DownloadManager broadcast reach this receiver.
      reactContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      reactContext.registerReceiver(receiver, filter)
    }
  }

  /**
   * The status is queried again because the broadcast also fires for failed downloads. A missing
   * row or a non-terminal status returns without setting completionHandled, so polling continues.
   */
  @Synchronized
  private fun handleDownloadFinished(downloadManager: DownloadManager, completedId: Long) {
    if (completedId != downloadId || completionHandled) return

    val query = DownloadManager.Query().setFilterById(completedId)
    downloadManager.query(query).use { cursor ->
      if (!cursor.moveToFirst()) return
      val status =
          cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      if (status == DownloadManager.STATUS_FAILED) {
        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
        failDownload(downloadManager, completedId, reason)
        return
      }
      if (status != DownloadManager.STATUS_SUCCESSFUL) return
    }

    // Teardown happens before validation, so neither watcher can fire again while the installer is
    // being launched.
    completionHandled = true
    stopProgressPolling()
    unregisterDownloadReceiver()
    sendEvent("apkDownloadProgress", 100.0)
    downloadId = -1L

    val downloadedFile = activeFileName?.let { getDownloadFile(it) }
    // A file that is missing or whose package name differs from this app's is deleted, and the
    // promise is rejected.
    if (downloadedFile != null && isValidApk(downloadedFile)) {
      launchInstaller(downloadedFile)
    } else {
      downloadedFile?.takeIf { it.exists() }?.delete()
      rejectActive("INVALID_APK", "El archivo descargado no es un APK válido de CN POS.")
    }
  }

  /**
   * Removes the failed entry from DownloadManager and puts its reason code in the message; it does
   * not delete the local file.
   */
  @Synchronized
  private fun failDownload(downloadManager: DownloadManager, failedId: Long, reason: Int) {
    if (completionHandled) return
    completionHandled = true
    stopProgressPolling()
    unregisterDownloadReceiver()
    if (failedId != -1L) {
      downloadManager.remove(failedId)
    }
    downloadId = -1L
    rejectActive(
        "DOWNLOAD_FAILED",
        "La descarga falló (código Android $reason). Verifica la red e intenta de nuevo.",
    )
  }

  /**
   * Every branch settles the promise. Without the install-unknown-apps permission on Android 8+,
   * it opens that setting and rejects. A later downloadAndInstall call then finds the valid file
   * and reuses it without downloading again.
   */
  private fun launchInstaller(apkFile: File) {
    val packageManager = reactContext.packageManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !packageManager.canRequestPackageInstalls()) {
      try {
        val settingsIntent =
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${reactContext.packageName}"),
            ).apply {
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        reactContext.startActivity(settingsIntent)
        rejectActive(
            "INSTALL_PERMISSION_REQUIRED",
            "Activa \"Permitir desde esta fuente\", regresa a CN POS y toca \"Reintentar instalación\".",
        )
      } catch (error: Exception) {
        rejectActive(
            "INSTALL_PERMISSION_ERROR",
            error.message ?: "No se pudo abrir el permiso para instalar la actualización.",
        )
      }
      return
    }

    try {
      // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
      // provider with that authority covers the file, which ends in INSTALL_ERROR.
      val apkUri =
          FileProvider.getUriForFile(
              reactContext,
              "${reactContext.packageName}.fileprovider",
              apkFile,
          )
      val installIntent =
          Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }

      if (installIntent.resolveActivity(packageManager) == null) {
        rejectActive(
            "INSTALLER_NOT_FOUND",
            "Android no encontró una aplicación capaz de instalar el APK.",
        )
        return
      }

      reactContext.startActivity(installIntent)
      // Resolves once the installer screen is started, not when installation completes.
      resolveActive("installer_opened")
    } catch (error: Exception) {
      rejectActive(
          "INSTALL_ERROR",
          error.message ?: "No se pudo lanzar el instalador de Android.",
      )
    }
  }

  /**
   * Accepts only a non-empty file that the package manager can parse and whose package name equals
   * this app's.
   */
  private fun isValidApk(apkFile: File): Boolean {
    if (!apkFile.exists() || apkFile.length() <= 0L) return false
    val packageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          reactContext.packageManager.getPackageArchiveInfo(
              apkFile.absolutePath,
              PackageManager.PackageInfoFlags.of(0),
          )
        } else {
          @Suppress("DEPRECATION")
          reactContext.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        }
    return packageInfo?.packageName == reactContext.packageName
  }

  /**
   * Returns null when external storage is unavailable; the base name is stripped again as in
   * downloadAndInstall.
   */
  private fun getDownloadFile(fileName: String): File? {
    val downloadsDir =
        reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
    return File(downloadsDir, File(fileName).name)
  }

  /**
   * Used by polling for query errors and for rows removed outside the module; unlike failDownload,
   * it also deletes the partial file.
   */
  @Synchronized
  private fun finishWithError(code: String, message: String) {
    if (completionHandled) return
    completionHandled = true
    stopProgressPolling()
    unregisterDownloadReceiver()
    if (downloadId != -1L) {
      val manager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      manager.remove(downloadId)
    }
    downloadId = -1L
    activeFileName?.let { fileName ->
      getDownloadFile(fileName)?.takeIf { it.exists() }?.delete()
    }
    rejectActive(code, message)
  }

  /**
   * With no active promise, for example after a cancel, nothing is settled.
   */
  private fun resolveActive(value: String) {
    val promise = activePromise
    activePromise = null
    activeFileName = null
    promise?.resolve(value)
  }

  private fun rejectActive(code: String, message: String) {
    val promise = activePromise
    activePromise = null
    activeFileName = null
    promise?.reject(code, message)
  }

  /**
   * Errors from unregistering, such as a receiver that is already unregistered, are ignored, and
   * the field is cleared either way.
   */
  private fun unregisterDownloadReceiver() {
    downloadReceiver?.let {
      try {
        reactContext.unregisterReceiver(it)
      } catch (_: Exception) {
        // Unregister failures are ignored.
      }
      downloadReceiver = null
    }
  }

  /**
   * Emits through React Native's device event emitter, which JavaScript listens to by event name.
   */
  private fun sendEvent(eventName: String, value: Double) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, value)
  }

  /**
   * Present so a JavaScript NativeEventEmitter built on this module can call these methods.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // No-op: listeners are not tracked natively.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // No-op: listeners are not tracked natively.
  }
}
