/*
 * Runs BackgroundLocationService through a Robolectric ServiceController and checks its foreground
 * state, its notification, and the pending logs and last good fix it writes to
 * AttendanceNativePrefs. setUp resets process state, grants location, stores an all-day schedule
 * and sets a device fix. By default, then, a START falls inside the tracking window and records
 * one log. command delivers a single intent with a start id and drains the main looper, so the
 * service's posted work runs before the assertions. start creates the service and sends its first
 * command. The other tests vary the stored flags, the config, the action or the time advanced on
 * the looper.
 */
package com.misano

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** The foreground tracking service. */
@RunWith(RobolectricTestRunner::class)
class BackgroundLocationServiceTest {
  /**
   * A getter, so the shadow is taken from the live NotificationManager at each use.
   */
  private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @Before
  fun setUp() {
    resetProcessState()
    grantLocation()
    storeAllDaySchedule()
    setDeviceLocation(35.7, 51.4)
  }

  private fun command(controller: ServiceController<BackgroundLocationService>, action: String?, startId: Int) {
    // startCommand is given flags 0 and the caller's start id. Tests number successive commands to
    // one service 1, 2, 3 and so on.
    controller.withIntent(Intent(app, BackgroundLocationService::class.java).setAction(action)).startCommand(0, startId)
    // Fixes and preference writes happen in posted work, so assertions made without this drain
    // would see none of them.
    ShadowLooper.idleMainLooper()
  }

  /**
   * The action defaults to START. Tests pass null to act as a system restart, or another action as
   * the first command.
   */
  private fun start(action: String? = BackgroundLocationService.ACTION_START) =
    Robolectric.buildService(BackgroundLocationService::class.java).create().also { command(it, action, 1) }

  @Test
  fun startGoesForegroundAndLogsAFixThenFetchNowAddsOneAndStopEndsIt() {
    val service = start()
    assertTrue(BackgroundLocationService.isForegroundRunning())
    val shown = shadowOf(service.get()).lastForegroundNotification
    assertNotNull(shown)
    // The app language (Persian unless set), not the device's English.
    assertEquals("ثبت حضور فعال است", shown.extras.getString("android.title"))
    assertEquals(1, AttendanceNativePrefs.pendingLogsCount(app))
    val log = AttendanceNativePrefs.getPendingLogs(app).getJSONObject(0)
    assertEquals(35.7, log.getDouble("lat"), 1e-9)
    assertEquals(51.4, log.getDouble("lng"), 1e-9)
    // The timestamp is ISO-8601 UTC with milliseconds, for example 2026-12-17T08:00:00.000Z.
    assertTrue(log.getString("timestamp").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
    assertFalse(log.getBoolean("isMock"))
    assertEquals(35.7, AttendanceNativePrefs.readLastGoodFix(app)!!.first, 1e-9)

    setDeviceLocation(35.71, 51.41)
    command(service, BackgroundLocationService.ACTION_FETCH_NOW, 2)
    // FETCH_NOW on the running service adds exactly one more log, making two.
    assertEquals(2, AttendanceNativePrefs.pendingLogsCount(app))

    command(service, BackgroundLocationService.ACTION_STOP, 3)
    assertFalse(BackgroundLocationService.isForegroundRunning())
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // STOP leaves the foreground, stops the service and removes its notification.
    assertEquals(0, notifications.size())
  }

  @Test
  fun nextFixComesAfterTheInterval() {
    start()
    ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.MINUTES)
    // At 14 minutes only the first fix is logged.
    assertEquals(1, AttendanceNativePrefs.pendingLogsCount(app))
    setDeviceLocation(35.72, 51.4)
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES)
    // At 15 minutes a second fix appears, so the interval is 15 minutes from the first fix.
    assertEquals(2, AttendanceNativePrefs.pendingLogsCount(app))
  }

  @Test
  fun heartbeatStartsToTheRunningServiceKeepItsInterval() {
    val service = start()
    TrackingAlarmScheduler.schedule(app)
    // Minute 0 stands for the fix taken at START. A minute is appended each time the log count
    // grows past the fixes recorded so far.
    val fixMinutes = mutableListOf(0)
    for (minute in 1..45) {
      ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
      // Fires the alarm only once it is due by elapsed realtime, as the system would.
      nextAlarm()?.takeIf { it.triggerAtTime <= SystemClock.elapsedRealtime() }?.operation?.send()
      ShadowLooper.idleMainLooper()
      // The alarm's TrackingRestartReceiver sends START to the service that is already running.
      for (intent in startedServices()) {
        // Start ids continue from 1, the id of the initial START.
        service.withIntent(intent).startCommand(0, minute + 1)
        ShadowLooper.idleMainLooper()
      }
      if (AttendanceNativePrefs.pendingLogsCount(app) > fixMinutes.size) fixMinutes += minute
    }
    // Fixes land only every 15 minutes, so the repeated STARTs from the alarm neither add a fix
    // nor restart the interval.
    assertEquals(listOf(0, 15, 30, 45), fixMinutes)
    assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
  }

  @Test
  fun signingOutEndsTheServiceOnItsNextTick() {
    launchApp()
    val service = start()
    // An empty token stands for a sign-out.
    module<BackgroundLocationModule>().setConfig("http://localhost:1", "")
    // The service stops at its next 15-minute tick, without taking a fix, so the log count stays
    // at 1.
    ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
    assertFalse(BackgroundLocationService.isForegroundRunning())
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertEquals(1, AttendanceNativePrefs.pendingLogsCount(app))
  }

  @Test
  fun storedFlagsDecideWhetherItRunsAndTakesFixes() {
    // The server says run but do not track: the service stays up and takes no fix.
    AttendanceNativePrefs.setTrackingResolutionFlags(app, false, true, true, "inactive")
    start()
    assertTrue(BackgroundLocationService.isForegroundRunning())
    assertNull(AttendanceNativePrefs.readLastGoodFix(app))
    // What the worker stores on leave: a START takes no fix and the service stops.
    AttendanceNativePrefs.setTrackingResolutionFlags(app, false, false, false, "leave")
    val service = start()
    // The same START now stops the service instead of keeping it in the foreground.
    assertFalse(BackgroundLocationService.isForegroundRunning())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertNull(AttendanceNativePrefs.readLastGoodFix(app))
    assertEquals(0, AttendanceNativePrefs.pendingLogsCount(app))
  }

  @Test
  fun outsideTheWindowItStopsAndWakesAtTheNextWindow() {
    AttendanceNativePrefs.setTrackingConfig(app, 15, false, 0, 1440, "") // no working day
    // A null action goes through the same window check as START.
    val service = start(action = null) // a restart by the system
    assertFalse(BackgroundLocationService.isForegroundRunning())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertEquals(0, AttendanceNativePrefs.pendingLogsCount(app))
    // The next alarm's PendingIntent carries the restart receiver's action, so tracking is woken
    // later instead of staying stopped.
    assertEquals(TrackingRestartReceiver.ACTION_TRACKING_RESTART, shadowOf(nextAlarm()!!.operation).savedIntent.action)
  }

  @Test
  fun fixIsKeptButNotLoggedWhileTheServerSaysNotToPersist() {
    AttendanceNativePrefs.setTrackingResolutionFlags(app, true, false, true, "attendance")
    start()
    // No log is queued, yet the last good fix is still saved.
    assertEquals(0, AttendanceNativePrefs.pendingLogsCount(app))
    assertNotNull(AttendanceNativePrefs.readLastGoodFix(app))
  }

  @Test
  fun fetchNowWithoutARunningServiceEndsIt() {
    // FETCH_NOW as the first command, with no service already running, stops the service without
    // taking a fix.
    val service = start(BackgroundLocationService.ACTION_FETCH_NOW)
    assertFalse(BackgroundLocationService.isForegroundRunning())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertEquals(0, AttendanceNativePrefs.pendingLogsCount(app))
  }
}
