/*
 * Plays both tone types through the module and reads Robolectric's record of tones as (type,
 * milliseconds) pairs, advancing the main looper to reach delayed beeps.
 */
package com.bratavik

import android.media.ToneGenerator
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class NotificationToneModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val tone = app.reactHost.getNativeModule("NotificationTone") as NotificationToneModule

  private fun played() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }

  @Test
  fun newComandaPlaysTwoBeeps170MsApart() {
    // Padding and case are ignored: new_comanda gives a 110 ms BEEP2 now and a 140 ms BEEP2 170 ms
    // later.
    tone.playTone(" New_Comanda ")
    ShadowLooper.idleMainLooper(169, TimeUnit.MILLISECONDS)
    assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2 to 110L), played())
    // The 170th millisecond releases the second beep.
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2 to 110L, ToneGenerator.TONE_PROP_BEEP2 to 140L), played())
  }

  @Test
  fun anyOtherTypePlaysTheAcknowledgement() {
    tone.playTone("pedido")
    // Unknown types and null both fall back to a 170 ms ACK.
    tone.playTone(null)
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertEquals(listOf(ToneGenerator.TONE_PROP_ACK to 170L, ToneGenerator.TONE_PROP_ACK to 170L), played())
  }
}
