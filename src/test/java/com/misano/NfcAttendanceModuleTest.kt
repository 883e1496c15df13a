/*
 * Exercises NfcAttendanceModule on Robolectric's NFC adapter shadow. It checks reader mode, the
 * events the module emits to JS, and the pending-tag and cooldown state it shares with
 * NfcAttendanceNative. setUp makes NFC hardware and the NFC feature exist before launching the
 * app, then enables the adapter. call drains the main looper after each module call, so posted
 * work is done before the assertions. Tags reach the module through dispatchTagDiscovered, and
 * their id bytes come back as colon-separated hex pairs: 4, 0x11, 0x22, 0x33 become 04:11:22:33.
 */
package com.misano

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter

/** NFC from JS. */
@RunWith(RobolectricTestRunner::class)
class NfcAttendanceModuleTest {
  private val nfc get() = module<NfcAttendanceModule>()
  private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(app))
  /**
   * A mock tag has only an id and no technologies.
   */
  private val tag = Tag.createMockTag(byteArrayOf(4, 0x11, 0x22, 0x33), intArrayOf(), arrayOf(), 0L)

  @Before
  fun setUp() {
    // Hardware and feature are set before launchApp, so the module sees NFC as present when it is
    // created.
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
    launchApp()
    adapter.setEnabled(true)
  }

  private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).also { ShadowLooper.idleMainLooper() }

  @Test
  fun listeningTurnsReaderModeOnAndTagsReachJs() {
    assertEquals(true, call { nfc.isSupported(it) }.value)
    assertEquals(true, call { nfc.isEnabled(it) }.value)
    call { nfc.startListening(it) }
    assertTrue(adapter.isInReaderMode)
    adapter.dispatchTagDiscovered(tag)
    // The tag reaches JS as a single event carrying its uid.
    assertEquals("04:11:22:33", (emitted("oxinNfcTag").single() as ReadableMap).getString("uid"))
    call { nfc.stopListening(it) }
    assertFalse(adapter.isInReaderMode)
  }

  @Test
  fun programModeWritesTheNextTagOnlyThenReadsAgain() {
    call { nfc.armProgramMode(it) }
    adapter.dispatchTagDiscovered(tag)
    // A mock tag has no NDEF technology to write to.
    val result = emitted("oxinNfcProgramResult").single() as ReadableMap
    assertEquals("04:11:22:33", result.getString("uid"))
    assertFalse(result.getBoolean("ok"))
    // While programming mode is armed, the tag is sent only as a program result, never as a normal
    // tag event.
    assertEquals(emptyList<Any>(), emitted("oxinNfcTag"))
    adapter.dispatchTagDiscovered(tag)
    // The next tag is read normally, so programming mode covers one tag only.
    assertEquals(1, emitted("oxinNfcTag").size)
  }

  @Test
  fun pendingTagIsHandedOutOnce() {
    NfcAttendanceNative.handleExternalTag(app, "04:11:22:33") // logged out: kept pending
    assertEquals("04:11:22:33", call { nfc.consumePendingTag(it) }.value)
    // The first read takes the pending tag and the second finds none.
    assertNull(call { nfc.consumePendingTag(it) }.value)
  }

  @Test
  fun justHandledNativelyOnlyForTheSameTagWithin15Seconds() {
    val prefs = app.getSharedPreferences("oxin_nfc_attendance", Context.MODE_PRIVATE)
    // The check compares these two preference values against the given uid and the current time.
    prefs.edit().putString("native_handled_uid", "04:11:22:33").putLong("native_handled_at", System.currentTimeMillis() - 5_000).commit()
    // Same uid handled 5 s ago gives true.
    assertEquals(true, call { nfc.wasJustHandledNatively("04:11:22:33", it) }.value)
    // A different uid gives false.
    assertEquals(false, call { nfc.wasJustHandledNatively("04:99:99:99", it) }.value)
    prefs.edit().putLong("native_handled_at", System.currentTimeMillis() - 16_000).commit()
    // 16 s is past the 15 s window, so even the same uid gives false.
    assertEquals(false, call { nfc.wasJustHandledNatively("04:11:22:33", it) }.value)
  }

  @Test
  fun markSuccessStartsTheTwoMinuteCooldownForNativeTaps() {
    // Stored config counts as signed in, so a native tap goes through the attendance path instead
    // of being kept pending.
    AttendanceNativePrefs.setConfig(app, "http://localhost:1", "token-ali")
    call { nfc.markSuccess(it) }
    NfcAttendanceNative.handleExternalTag(app, "04:11:22:33")
    ShadowLooper.idleMainLooper()
    // The native tap falls inside the cooldown that markSuccess started, and the toast shows the
    // 120 seconds of the two-minute cooldown.
    assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("120 ثانیه"))
  }
}
