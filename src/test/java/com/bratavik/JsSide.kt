package com.bratavik

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.facebook.react.bridge.Promise
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The JS side's promise: keeps how the call settled. */
class SettledPromise : Promise {
  var settled: String? = null

  override fun resolve(value: Any?) {
    settled = "resolved $value"
  }

  override fun reject(code: String, message: String?) {
    settled = "rejected $code"
  }
}

/** Plays DownloadManager, which under Robolectric reports what it is told and transfers no bytes. */
class DownloadPlayer(private val app: Application) {
  val manager = app.getSystemService(DownloadManager::class.java)!!

  fun report(id: Long, status: Int, bytesSoFar: Long = 0L, totalSize: Long = -1L) {
    shadowOf(shadowOf(manager).getRequest(id)).apply {
      setStatus(status)
      setBytesSoFar(bytesSoFar)
      setTotalSize(totalSize)
    }
    // The module's poller reads it at its next run.
    shadowOf(Looper.getMainLooper()).runOneTask()
  }

  /** Writes the file where the download goes: by default the app's own aapt-made APK. */
  fun write(fileName: String, bytes: ByteArray = File("target/merch.apk").readBytes()) =
      File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).apply { writeBytes(bytes) }
}

const val APK_URI = "content://com.bratavik.merch.fileprovider/downloads/merch.apk"
const val APK_TYPE = "application/vnd.android.package-archive"

/** The user allows installs from this app; the device's package installer may be there. */
fun allowInstalls(app: Application, installerFound: Boolean) {
  shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
  if (installerFound) {
    val install = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(APK_URI), APK_TYPE)
    val installerInfo = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Install" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(install, installerInfo)
  }
}
