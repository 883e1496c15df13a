/*
 * Handles the restart alarm and decides whether the background location service may start now. It
 * returns early when tracking is disabled or no token is stored. Unless a 24-hour mission is set,
 * it also checks the attendance window, and outside it only the next in-window alarm is set.
 * Otherwise it starts the service in the foreground with the stored schedule as extras, then arms
 * the next restart alarm.
 */
package com.misano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires from [TrackingAlarmScheduler] to restart the background location service.
 *
 * Outside the attendance window we never call [Context.startForegroundService];
 * the next **in-window** wake is scheduled instead.
 */
class TrackingRestartReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent also fails this check, because a null action never equals the constant.
    if (intent?.action != ACTION_TRACKING_RESTART) return
    if (!AttendanceNativePrefs.getTrackingEnabled(context)) return
    // A blank token stops here without setting any alarm, so the restart chain ends until
    // something reschedules it.
    if (AttendanceNativePrefs.getToken(context).isBlank()) return

    val mission24h = AttendanceNativePrefs.isMission24h(context)
    // A 24-hour mission bypasses the window check entirely.
    if (!mission24h && !AttendanceWindowWake.isInsideAttendanceWindow(context)) {
      Log.i(TAG, "outside attendance window — skip FG start, schedule next wake")
      TrackingAlarmScheduler.scheduleNextAttendanceWindow(context)
      return
    }

    val storedInterval = AttendanceNativePrefs.getTrackingIntervalMinutes(context)
    // Each extra is read from the stored preferences when the alarm fires, so the service gets the
    // latest saved values.
    val serviceIntent = Intent(context, BackgroundLocationService::class.java).apply {
      action = "com.misano.background_location.START"
      putExtra("interval_minutes", storedInterval)
      putExtra("mission_24h", mission24h)
      putExtra("window_start_minutes", AttendanceNativePrefs.getWindowStartMinutes(context))
      putExtra("window_end_minutes", AttendanceNativePrefs.getWindowEndMinutes(context))
      putExtra("working_days_csv", AttendanceNativePrefs.getWorkingDaysCsv(context))
      putExtra("weekly_windows_json", AttendanceNativePrefs.getWeeklyWindowsJson(context))
      putExtra("is_holiday_today", AttendanceNativePrefs.isHolidayToday(context))
    }
    try {
      context.startForegroundService(serviceIntent)
    } catch (e: Exception) {
      Log.w(TAG, "TrackingRestartReceiver: failed to start service", e)
    }
    // A refused start still sets the next alarm, so the restart chain goes on.
    TrackingAlarmScheduler.schedule(context)
  }

  companion object {
    private const val TAG = "OxinTrackingRestart"
    const val ACTION_TRACKING_RESTART = "com.misano.TRACKING_RESTART_ALARM"
    const val REQUEST_CODE = 9002
  }
}
