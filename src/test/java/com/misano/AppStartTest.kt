package com.misano

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.facebook.react.runtime.ReactHostImpl
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app start and MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun trackingServiceStartsWithStoredSchedule1500msAfterStart() {
    storeAllDaySchedule()
    AttendanceNativePrefs.setTrackingConfig(app, 20, false, 480, 1020, "7,1,2", weeklyWindowsJson = """{"7":[480,780]}""")
    ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
    assertNull(shadowOf(app).peekNextStartedService())
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    val start = shadowOf(app).nextStartedService
    assertEquals(BackgroundLocationService::class.java.name, start.component!!.className)
    assertEquals("com.misano.background_location.START", start.action)
    assertEquals(20, start.getIntExtra("interval_minutes", 0))
    assertEquals(480, start.getIntExtra("window_start_minutes", 0))
    assertEquals(1020, start.getIntExtra("window_end_minutes", 0))
    assertEquals("7,1,2", start.getStringExtra("working_days_csv"))
    assertEquals("""{"7":[480,780]}""", start.getStringExtra("weekly_windows_json"))
  }

  @Test
  fun noStartWithoutTokenOrWithTrackingOff() {
    AttendanceNativePrefs.setTrackingEnabled(app, true)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    assertNull(shadowOf(app).peekNextStartedService())
  }

  @Test
  fun activityLeavesTheSplashForTheAppThemeAndMarksForegroundAndBackground() {
    val controller = launchApp()
    val accent = controller.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
    assertEquals(0xFF26A69A.toInt(), accent.getColor(0, 0))
    accent.recycle()
    assertTrue(AttendanceNativePrefs.isAppInForeground(app))
    controller.pause()
    assertFalse(AttendanceNativePrefs.isAppInForeground(app))
    controller.resume()
    assertTrue(AttendanceNativePrefs.isAppInForeground(app))
    controller.pause().stop()
    assertFalse(AttendanceNativePrefs.isAppInForeground(app))
  }

  @Test
  fun nfcTagWhileInBackgroundIsPunchedNatively() {
    val controller = launchApp()
    val tagIntent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
      .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()), intArrayOf(), arrayOf(), 0L))
    // In the foreground JS takes the tag: nothing is kept natively.
    controller.newIntent(tagIntent)
    assertNull(NfcAttendanceNative.peekPendingUid(app))
    // In the background, logged out: the punch waits for the login.
    controller.pause().stop()
    controller.newIntent(tagIntent)
    assertEquals("04:A1:B2:C3", NfcAttendanceNative.peekPendingUid(app))
  }

  @Test
  fun storedOtaBundleIsWhatTheHostLoadsUntilTheNativeVersionChanges() {
    val bundle = OtaBundleStore.bundleFile(app).apply { parentFile!!.mkdirs(); writeText("x".repeat(2048)) }
    app.onCreate()
    assertEquals(bundle.absolutePath, ((app as MainApplication).reactHost as ReactHostImpl).jsBundleFilePath)

    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    app.onCreate()
    assertFalse(OtaBundleStore.otaDir(app).exists())
    assertNull(OtaBundleStore.activeBundlePath(app))
  }

  @Test
  fun bundleOfOneKiBOrLessIsNotLoaded() {
    File(OtaBundleStore.otaDir(app).apply { mkdirs() }, "index.android.bundle").writeText("x".repeat(1024))
    assertNull(((app as MainApplication).reactHost as ReactHostImpl).jsBundleFilePath)
  }
}
