/*
 * Restarts the background location service after the device boots (normal, locked-boot or
 * quick-boot power-on broadcasts) or after this app's package is replaced, but only when tracking
 * is enabled and a non-blank token is stored. The stored schedule settings are copied into the
 * start intent as extras, so the service receives them with the start command. If the foreground
 * start throws, the receiver schedules a wake-up alarm instead, unless a 24-hour mission is set or
 * the device is already inside an attendance window.
 */
package com.misano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one with no action, is ignored.
        val action = intent?.action ?: return
        val isBoot =
            action == Intent.ACTION_BOOT_COMPLETED ||
                action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
                action == "android.intent.action.QUICKBOOT_POWERON" ||
                action == "com.htc.intent.action.QUICKBOOT_POWERON"
        val isUpdate = action == Intent.ACTION_MY_PACKAGE_REPLACED
        // Any other broadcast action ends here without touching the stored settings.
        if (!isBoot && !isUpdate) return
        // Both checks must pass: a disabled tracker or a blank token leaves the service stopped,
        // and no alarm is scheduled.
        if (!AttendanceNativePrefs.getTrackingEnabled(context)) return
        if (AttendanceNativePrefs.getToken(context).isBlank()) return

        val interval = AttendanceNativePrefs.getTrackingIntervalMinutes(context)
        val serviceIntent = Intent(context, BackgroundLocationService::class.java).apply {
            this.action = "com.misano.background_location.START"
            putExtra("interval_minutes", interval)
            putExtra("mission_24h", AttendanceNativePrefs.isMission24h(context))
            putExtra("window_start_minutes", AttendanceNativePrefs.getWindowStartMinutes(context))
            putExtra("window_end_minutes", AttendanceNativePrefs.getWindowEndMinutes(context))
            putExtra("working_days_csv", AttendanceNativePrefs.getWorkingDaysCsv(context))
            putExtra("weekly_windows_json", AttendanceNativePrefs.getWeeklyWindowsJson(context))
            putExtra("is_holiday_today", AttendanceNativePrefs.isHolidayToday(context))
        }
        try {
            // A foreground start can throw when the system refuses it, which the catch below turns
            // into a retry.
            context.startForegroundService(serviceIntent)
        } catch (_: Exception) {
            // Service could not start now; wake up again at the next attendance window.
            if (!AttendanceNativePrefs.isMission24h(context) &&
                !AttendanceWindowWake.isInsideAttendanceWindow(context)
            ) {
                TrackingAlarmScheduler.scheduleNextAttendanceWindow(context)
            }
        }
    }
}
