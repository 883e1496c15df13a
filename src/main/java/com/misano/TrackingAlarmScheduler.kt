/*
 * Schedules one exact wake-up alarm to TrackingRestartReceiver while tracking is enabled. The
 * regular delay is ten minutes, or one minute for fast recovery. For attendance tracking, the
 * alarm is instead aimed at the next attendance window unless a 24-hour mission is set. Every
 * schedule and cancel call builds the same PendingIntent, so only one restart alarm can be
 * pending.
 */
package com.misano

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * زمان‌بندی آلارم restart ردیابی (هر ۱۰ دقیقه).
 */
object TrackingAlarmScheduler {
    private const val TAG = "OxinTrackingRestart"
    /**
     * The interval is 600,000 ms.
     */
    private const val RESTART_INTERVAL_MS = 10 * 60 * 1000L
    private const val FAST_RECOVERY_MS = 60 * 1000L

    fun schedule(context: Context) {
        scheduleWakeAtElapsed(context, RESTART_INTERVAL_MS, "heartbeat")
    }

    fun scheduleFastRecovery(context: Context) {
        scheduleWakeAtElapsed(context, FAST_RECOVERY_MS, "fast_recovery")
    }

    fun scheduleWakeAtElapsed(context: Context, delayMs: Long, reason: String) {
        // Does nothing when tracking is disabled, so a stale caller cannot restart tracking.
        if (!AttendanceNativePrefs.getTrackingEnabled(context)) return
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, TrackingRestartReceiver::class.java).apply {
            action = "com.misano.TRACKING_RESTART_ALARM"
        }
        // The fixed request code and the fixed action make every call replace the single
        // pending restart alarm. cancel() builds the identical PendingIntent so it matches that
        // alarm.
        val pending = PendingIntent.getBroadcast(
            context, TrackingRestartReceiver.REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The delay has a 5-second floor, e.g. 0 or -100 both become 5000 ms.
        val safeDelay = delayMs.coerceAtLeast(5_000L)
        val triggerAt = SystemClock.elapsedRealtime() + safeDelay
        try {
            // Fires even in Doze, and failures such as a refused exact-alarm permission are logged
            // rather than thrown.
            alarmMgr.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pending,
            )
            Log.d(TAG, "scheduled restart in ${safeDelay / 1000}s reason=$reason")
        } catch (e: Exception) {
            Log.w(TAG, "schedule failed reason=$reason", e)
        }
    }

    fun scheduleNextAttendanceWindow(context: Context) {
        // Needs tracking to be enabled and a non-blank token before anything is scheduled.
        if (!AttendanceNativePrefs.getTrackingEnabled(context) || AttendanceNativePrefs.getToken(context).isBlank()) return
        // A 24-hour mission keeps the regular ten-minute heartbeat instead of waiting for a
        // window.
        if (AttendanceNativePrefs.isMission24h(context)) {
            schedule(context)
            return
        }
        cancel(context)
        val delay = AttendanceWindowWake.delayMsUntilNextAttendanceWindow(context)
        scheduleWakeAtElapsed(context, delay, "next_attendance_window")
        // Integer division gives whole minutes, e.g. 5,400,000 ms logs as 90min.
        Log.i(TAG, "next attendance wake in ${delay / 60_000}min")
    }

    fun cancel(context: Context) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, TrackingRestartReceiver::class.java).apply {
            action = "com.misano.TRACKING_RESTART_ALARM"
        }
        val pending = PendingIntent.getBroadcast(
            context, TrackingRestartReceiver.REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Matches the pending alarm by component, action and request code, which are all identical
        // to those used when scheduling.
        alarmMgr.cancel(pending)
        Log.d(TAG, "canceled restart alarm")
    }
}
