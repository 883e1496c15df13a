/*
 * Sets up the React Native host and, after a delay, may start the background location tracking
 * service. On create, an OTA bundle from an older native build is cleared first, then React Native
 * is loaded and a deferred task is posted. The host is built lazily on first access. It adds two
 * local packages to the autolinked list and loads JS from the path OtaBundleStore reports. The
 * deferred task starts BackgroundLocationService in the foreground only when the device is not
 * legacy or low-RAM, tracking is enabled and a token is stored.
 */
package com.misano

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the bundle path is read after onCreate has run its OTA cleanup.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              add(BackgroundLocationPackage())
              add(OrientationPackage())
            },
        jsBundleFilePath = OtaBundleStore.activeBundlePath(applicationContext),
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Before the host reads activeBundlePath: a bundle of an older native build is dropped.
    OtaBundleStore.clearIfNativeUpdated(this)
    try {
      ReactNativeApplicationEntryPoint.loadReactNative(this)
    } catch (e: Throwable) {
      // A failed load is only logged, so the tracking service is still scheduled.
      android.util.Log.e("OxinApp", "loadReactNative failed", e)
    }
    // The delay is 4000 ms on legacy or low-RAM devices and 1500 ms on all others.
    val delayMs = LegacyDevice.coldStartDeferMs(this)
    Handler(Looper.getMainLooper()).postDelayed({ startTrackingServiceIfEnabled() }, delayMs)
  }

  private fun startTrackingServiceIfEnabled() {
    try {
      // Legacy or low-RAM devices never start tracking from here, even after waiting the longer
      // delay.
      if (LegacyDevice.isLegacyOrLowRam(this)) return
      if (!AttendanceNativePrefs.getTrackingEnabled(this)) return
      val token = AttendanceNativePrefs.getToken(this)
      // Without a stored token the service is not started, even when tracking is enabled.
      if (token.isBlank()) return
      val interval = AttendanceNativePrefs.getTrackingIntervalMinutes(this)
      val appCtx = applicationContext
      // The service receives the interval and the full saved schedule as extras: the 24-hour
      // mission flag, the window bounds in minutes, working days, weekly windows and whether today
      // is a holiday.
      val intent = Intent(this, BackgroundLocationService::class.java).apply {
        action = "com.misano.background_location.START"
        putExtra("interval_minutes", interval)
        putExtra("mission_24h", AttendanceNativePrefs.isMission24h(appCtx))
        putExtra("window_start_minutes", AttendanceNativePrefs.getWindowStartMinutes(appCtx))
        putExtra("window_end_minutes", AttendanceNativePrefs.getWindowEndMinutes(appCtx))
        putExtra("working_days_csv", AttendanceNativePrefs.getWorkingDaysCsv(appCtx))
        putExtra("weekly_windows_json", AttendanceNativePrefs.getWeeklyWindowsJson(appCtx))
        putExtra("is_holiday_today", AttendanceNativePrefs.isHolidayToday(appCtx))
      }
      startForegroundService(intent)
    } catch (e: Throwable) {
      android.util.Log.w("OxinApp", "startTrackingServiceIfEnabled: ${e.message}")
    }
  }
}
