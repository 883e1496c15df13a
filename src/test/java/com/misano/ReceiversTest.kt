/*
 * Drives the app's three broadcast receivers directly with intents under Robolectric and checks
 * what each one caused: events emitted to JS, service starts, and alarms set on the device. Each
 * test stores a schedule or token through AttendanceNativePrefs, calls onReceive, then reads the
 * results through the shared test helpers. startedServiceActions and nextStartedService remove the
 * starts they return, so each read sees only what came after the previous read.
 */
package com.misano

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.SystemClock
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
import org.robolectric.shadows.ShadowWifiInfo

/** Wi-Fi changes, boot, and the tracking restart alarm. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
  @Before
  fun setUp() = resetProcessState()

  /**
   * Keeps the token and enabled flag from storeAllDaySchedule, and its 15-minute interval and
   * 0–1440 minute span, but stores an empty day list.
   */
  private fun noWorkingDayToday() = AttendanceNativePrefs.setTrackingConfig(app, 15, false, 0, 1440, "")

  // ——— WifiStateReceiver ———

  private fun wifiChange(ssid: String) {
    val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
    // Calling onReceive directly runs the receiver synchronously, so its effects can be asserted
    // on the next line.
    WifiStateReceiver().onReceive(app, Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
  }

  @Test
  fun wifiChangeReachesJsAndAsksTheRunningServiceForOneFix() {
    launchApp()
    startTrackingService()
    wifiChange("Office")
    val event = emitted(WifiStateReceiver.EVENT_WIFI_STATE_CHANGED).single() as ReadableMap
    assertEquals("Office", event.getString("ssid"))
    assertTrue(event.getBoolean("connected"))
    wifiChange("Lab")
    assertEquals(2, emitted(WifiStateReceiver.EVENT_WIFI_STATE_CHANGED).size)
    // startTrackingService already drained its own start, so this list holds only what the two
    // Wi-Fi changes caused: one fetch request for two JS events.
    assertEquals(listOf(BackgroundLocationService.ACTION_FETCH_NOW), startedServiceActions())
  }

  @Test
  fun sameSsidWithinTenMinutesIsNoNewFetchButAnotherSsidIs() {
    startTrackingService()
    val stored = app.getSharedPreferences("oxin_wifi_state_receiver", Context.MODE_PRIVATE)
    // 300 000 ms ago is inside the ten-minute window of 600 000 ms; the stored SSID is lowercase,
    // and the test expects "Office" to count as the same network.
    stored.edit().putLong("last_fetch_at", System.currentTimeMillis() - 5 * 60_000).putString("last_ssid", "office").commit()
    wifiChange("Office")
    assertEquals(emptyList<String>(), startedServiceActions())
    // Clears the in-memory fetch time and service flag, so only the stored values decide the
    // second case.
    resetProcessState()
    startTrackingService()
    stored.edit().putLong("last_fetch_at", System.currentTimeMillis() - 5 * 60_000).putString("last_ssid", "office").commit()
    wifiChange("Lab")
    assertEquals(listOf(BackgroundLocationService.ACTION_FETCH_NOW), startedServiceActions())
  }

  @Test
  fun wifiChangeWithTrackingOffOnlyTellsJs() {
    launchApp()
    // Android reports this string when no SSID is known; the test expects it to reach JS as not
    // connected.
    wifiChange("<unknown ssid>")
    assertFalse((emitted(WifiStateReceiver.EVENT_WIFI_STATE_CHANGED).single() as ReadableMap).getBoolean("connected"))
    assertEquals(emptyList<String>(), startedServiceActions())
  }

  // ——— BootReceiver ———

  @Test
  fun eachBootActionAndAnUpdateStartTrackingWithTheStoredSchedule() {
    storeAllDaySchedule()
    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
        "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)) {
      BootReceiver().onReceive(app, Intent(action))
      // Reads and removes one start, so each pass sees only the start its own action caused; the
      // action is the assertion message, naming the one that failed.
      val start = shadowOf(app).nextStartedService
      assertEquals(action, BackgroundLocationService.ACTION_START, start?.action)
      assertEquals(15, start!!.getIntExtra("interval_minutes", 0))
    }
    BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun bootWithoutTokenStartsNothing() {
    storeAllDaySchedule()
    AttendanceNativePrefs.setConfig(app, "http://localhost:1", "")
    BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun refusedStartOutsideTheWindowSetsTheNextWindowAlarm() {
    storeAllDaySchedule()
    noWorkingDayToday()
    val refusing = object : ContextWrapper(app) {
      // Android throws this when a foreground service is started from the background; the receiver
      // has to survive it and fall back to an alarm.
      override fun startForegroundService(service: Intent) = throw IllegalStateException("background start not allowed")
    }
    BootReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertEquals(TrackingRestartReceiver.ACTION_TRACKING_RESTART, shadowOf(nextAlarm()!!.operation).savedIntent.action)
  }

  // ——— TrackingRestartReceiver and TrackingAlarmScheduler ———

  private fun restartAlarm() = TrackingRestartReceiver().onReceive(app, Intent(TrackingRestartReceiver.ACTION_TRACKING_RESTART))

  @Test
  fun inTheWindowTheAlarmStartsTheServiceAndSetsTheHeartbeat() {
    storeAllDaySchedule()
    restartAlarm()
    assertEquals(listOf(BackgroundLocationService.ACTION_START), startedServiceActions())
    // triggerAtTime is on the elapsed-realtime clock and nothing runs the looper between setting
    // and reading the alarm, so the 10-minute heartbeat (600 000 ms) matches exactly.
    val inMs = nextAlarm()!!.triggerAtTime - SystemClock.elapsedRealtime()
    assertEquals(10 * 60_000L, inMs)
  }

  @Test
  fun outsideTheWindowTheAlarmOnlyWakesAtTheNextWindow() {
    storeAllDaySchedule()
    // A window of 480–1020 minutes on every day, but with the holiday flag set the test expects no
    // start at any hour.
    AttendanceNativePrefs.setTrackingConfig(app, 15, false, 480, 1020, "1,2,3,4,5,6,7", isHolidayToday = true)
    restartAlarm()
    assertEquals(emptyList<String>(), startedServiceActions())
    val inMs = nextAlarm()!!.triggerAtTime - SystemClock.elapsedRealtime()
    // Compared within one minute because the expected delay is computed again after the alarm was
    // set; being over 10 minutes tells it apart from the heartbeat.
    assertEquals(AttendanceWindowWake.delayMsUntilNextAttendanceWindow(app).toDouble(), inMs.toDouble(), 60_000.0)
    assertTrue(inMs > 10 * 60_000L)
  }

  @Test
  fun onA24HourMissionTheAlarmStartsTrackingAtAnyTime() {
    storeAllDaySchedule()
    // The 24-hour flag wins over both the 0–0 window and the holiday flag.
    AttendanceNativePrefs.setTrackingConfig(app, 5, true, 0, 0, "", isHolidayToday = true)
    restartAlarm()
    assertEquals(listOf(BackgroundLocationService.ACTION_START), startedServiceActions())
  }

  @Test
  fun noAlarmWhileTrackingIsOff() {
    // Preferences start empty in each test, so tracking was never enabled and neither call sets an
    // alarm.
    TrackingAlarmScheduler.schedule(app)
    TrackingAlarmScheduler.scheduleNextAttendanceWindow(app)
    assertNull(nextAlarm())
  }
}
