/*
 * Plays short notification beeps for JavaScript. The type "new_comanda", matched after trimming
 * and lowercasing, gives two beeps; any other value, including null, gives one acknowledge tone.
 * Each call creates its own ToneGenerator at volume 90 on the notification stream and releases it
 * on the main handler after its tones end.
 */
package com.bratavik

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NotificationToneModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val handler = Handler(Looper.getMainLooper())

  override fun getName(): String = "NotificationTone"

  @ReactMethod
  fun playTone(type: String?) {
    val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
    val normalizedType = (type ?: "").trim().lowercase()

    if (normalizedType == "new_comanda") {
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 110)
      // The first 110 ms beep ends before the second starts at 170 ms. The second lasts until 310
      // ms, so the release at 520 ms comes after both.
      handler.postDelayed({ toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 140) }, 170)
      handler.postDelayed({ toneGenerator.release() }, 520)
      return
    }

    // The single 170 ms tone ends before the release at 320 ms.
    toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 170)
    handler.postDelayed({ toneGenerator.release() }, 320)
  }
}
