/*
 * Periodically asks a server which tracking mode the device should be in, then starts,
 * reconfigures or stops BackgroundLocationService to match. enqueue registers a unique periodic
 * job and an immediate one-off run. Each run reads a base URL and bearer token from shared
 * preferences, calls the tracking-state endpoint, and branches on the returned state and
 * resolution flags. The "mission" and "attendance" states write a config through
 * AttendanceNativePrefs, start the service in the foreground and arm TrackingAlarmScheduler, while
 * sleep and failure paths send a STOP intent. Server errors and exceptions return retry so
 * WorkManager reruns with backoff, and other HTTP failures return success after cancelling the
 * alarm.
 */
package com.misano

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MissionTrackingScheduleWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private const val TAG = "MissionTrackingWorker"
        /**
         * Unique name for the periodic job, so repeated enqueue calls refer to the same schedule.
         */
        const val WORK_NAME = "MissionTrackingSchedule"
        /**
         * doWork reads the base URL and token from this preferences file under these keys; if
         * either is missing or blank, every run ends as a no-op success.
         */
        const val PREFS_NAME = "mission_tracking_schedule"
        const val KEY_BASE_URL = "base_url"
        const val KEY_TOKEN = "token"
        private const val PERIOD_MINUTES = 5L

        fun enqueue(context: Context) {
            val work = PeriodicWorkRequestBuilder<MissionTrackingScheduleWorker>(PERIOD_MINUTES, TimeUnit.MINUTES).build()
            // KEEP leaves an already scheduled job with this name untouched, so calling enqueue
            // again does not reset its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work)
            // Also enqueue a quick one-time to start immediately
            val once = OneTimeWorkRequestBuilder<MissionTrackingScheduleWorker>().build()
            // This request is not unique, so each enqueue call adds another immediate run, which
            // may overlap a periodic run.
            WorkManager.getInstance(context).enqueue(once)
        }
    }

    /**
     * Runs on the IO dispatcher because OkHttp's execute blocks the calling thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Trailing slashes are stripped so that a base ending in '/' joined with the path below
        // does not produce a double slash.
        val baseUrl = prefs.getString(KEY_BASE_URL, null)?.trimEnd('/')
        val token = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

        // Returns success rather than retry, because retrying cannot help until credentials are
        // stored; the periodic job checks again next period.
        if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) {
            Log.d(TAG, "Mission tracking: no baseUrl or token, skipping")
            return@withContext Result.success()
        }

        val url = "$baseUrl/attendance/api/v1/missions/tracking-state?appState=native_worker"
        // A new client is built on every run; a hung read fails after 45 seconds and lands in the
        // catch block below.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        try {
            // use closes the response on every exit path, including the early returns inside the
            // block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    // A 5xx is treated as transient: tracking is stopped, but the alarm is left in
                    // place and WorkManager retries with backoff.
                    if (code in 500..599) {
                        Log.w(TAG, "Mission tracking: server error $code, stale context + stop + retry")
                        AttendanceNativePrefs.markHolidayContextStale(applicationContext)
                        stopMissionLocationService(applicationContext)
                        return@withContext Result.retry()
                    }
                    // Any other non-2xx code, for example 401 or 404, is treated as final: the
                    // service is stopped, the alarm cancelled, and success is returned so no
                    // backoff retry happens.
                    Log.i(TAG, "Mission tracking: API failed code=$code")
                    stopMissionLocationService(applicationContext)
                    TrackingAlarmScheduler.cancel(applicationContext)
                    return@withContext Result.success()
                }
                val body = response.body?.string() ?: run {
                    Log.i(TAG, "Mission tracking: API empty body")
                    stopMissionLocationService(applicationContext)
                    TrackingAlarmScheduler.cancel(applicationContext)
                    return@withContext Result.success()
                }
                // A malformed body makes JSONObject throw, which the catch below turns into a
                // retry.
                val root = JSONObject(body)
                val resolution = root.optJSONObject("resolution")
                // The state under resolution takes priority over the top-level state; a blank
                // value in either place counts as missing, so both blank gives null.
                val state = resolution?.optString("state")?.takeIf { it.isNotBlank() }
                    ?: root.optString("state", "").takeIf { it.isNotBlank() }
                // Without a resolution object both flags are false, which always routes the run
                // into the sleep branch below.
                val shouldRunForegroundService = resolution?.optBoolean("shouldRunForegroundService", false) ?: false
                val shouldPersistLocation = resolution?.optBoolean("shouldPersistLocation", false) ?: false
                val normalTrackingConfig = root.optJSONObject("normalTrackingConfig")
                val trackingConfig = root.optJSONObject("trackingConfig")

                // Sleep applies when the state is missing, either flag is false, or the state is
                // "leave" or "inactive".
                if (state == null || !shouldRunForegroundService || !shouldPersistLocation ||
                    state == "leave" || state == "inactive") {
                    Log.i(TAG, "Mission tracking: sleep state=$state shouldRun=$shouldRunForegroundService shouldPersist=$shouldPersistLocation")
                    // With a normal config, the windows are saved with every run flag false;
                    // without one, only the enabled flag is set.
                    if (normalTrackingConfig != null) {
                        persistInactiveConfig(applicationContext, normalTrackingConfig, resolution)
                    } else {
                        AttendanceNativePrefs.setTrackingEnabled(applicationContext, true)
                    }
                    stopMissionLocationService(applicationContext)
                    TrackingAlarmScheduler.scheduleNextAttendanceWindow(applicationContext)
                    return@withContext Result.success()
                }

                // If state is "mission" but trackingConfig is absent (or "attendance" with no
                // normalTrackingConfig), nothing is started or stopped, and the run still reports
                // success.
                if (state == "mission") {
                    if (trackingConfig != null) {
                        startMissionTracking(applicationContext, trackingConfig, resolution)
                    }
                } else if (state == "attendance") {
                    if (normalTrackingConfig != null) {
                        startNormalTracking(applicationContext, normalTrackingConfig, resolution)
                    }
                } else {
                    // Any other non-blank state that passed the flag checks is handled like sleep:
                    // stop the service and wait for the next attendance window.
                    stopMissionLocationService(applicationContext)
                    AttendanceNativePrefs.setTrackingEnabled(applicationContext, true)
                    TrackingAlarmScheduler.scheduleNextAttendanceWindow(applicationContext)
                }
                Result.success()
            }
        } catch (e: Exception) {
            // Catches network, JSON and other runtime errors from the whole request, which get the
            // same stale, stop and retry handling as a 5xx.
            Log.e(TAG, "Mission tracking worker error", e)
            AttendanceNativePrefs.markHolidayContextStale(applicationContext)
            stopMissionLocationService(applicationContext)
            Result.retry()
        }
    }

    /**
     * Parses the same fields as startNormalTracking, but saves the config with the foreground,
     * track, persist and alert flags forced false, and starts nothing.
     */
    private fun persistInactiveConfig(context: Context, config: JSONObject, resolution: JSONObject?) {
        // Clamped values, e.g. intervalMinutes 0 becomes 1, 600 becomes 480, and windowEndMinutes
        // 1500 becomes 1440.
        val intervalMinutes = config.optInt("intervalMinutes", 10).coerceIn(1, 480)
        val windowStart = config.optInt("windowStartMinutes", 0).coerceIn(0, 24 * 60)
        val windowEnd = config.optInt("windowEndMinutes", 24 * 60).coerceIn(0, 24 * 60)
        val workingDaysCsv = config.optString("workingDaysCsv", "")
        val weeklyWindowsJson = config.optString("weeklyWindowsJson", "")
        val isHolidayToday = config.optBoolean("isHolidayToday", false)
        // The compliance window defaults to the already clamped work window, so a missing key
        // copies windowStart and windowEnd.
        val complianceStart = config.optInt("complianceWindowStartMinutes", windowStart).coerceIn(0, 24 * 60)
        val complianceEnd = config.optInt("complianceWindowEndMinutes", windowEnd).coerceIn(0, 24 * 60)
        AttendanceNativePrefs.setTrackingEnabled(context, true)
        // A blank workingDaysCsv is stored as null, while the service intent in the start
        // functions receives the raw string.
        AttendanceNativePrefs.setTrackingConfig(
            context, intervalMinutes, false, windowStart, windowEnd,
            workingDaysCsv.takeIf { it.isNotBlank() }, isHolidayToday, weeklyWindowsJson,
            complianceStart, complianceEnd, false, false,
            resolution?.optString("state", "inactive") ?: "inactive", false, false
        )
    }

    /**
     * Stores the attendance config with flags taken from resolution, sends a START intent carrying
     * the same values, then arms the restart alarm.
     */
    private fun startNormalTracking(context: Context, config: JSONObject, resolution: JSONObject?) {
        val intervalMinutes = config.optInt("intervalMinutes", 10).coerceIn(1, 480)
        val windowStart = config.optInt("windowStartMinutes", 0).coerceIn(0, 24 * 60)
        val windowEnd = config.optInt("windowEndMinutes", 24 * 60).coerceIn(0, 24 * 60)
        val workingDaysCsv = config.optString("workingDaysCsv", "")
        val weeklyWindowsJson = config.optString("weeklyWindowsJson", "")
        val isHolidayToday = config.optBoolean("isHolidayToday", false)
        val complianceStart = config.optInt("complianceWindowStartMinutes", windowStart).coerceIn(0, 24 * 60)
        val complianceEnd = config.optInt("complianceWindowEndMinutes", windowEnd).coerceIn(0, 24 * 60)
        AttendanceNativePrefs.setTrackingEnabled(context, true)
        AttendanceNativePrefs.setTrackingConfig(
            context, intervalMinutes, false, windowStart, windowEnd,
            workingDaysCsv.takeIf { it.isNotBlank() }, isHolidayToday, weeklyWindowsJson,
            complianceStart, complianceEnd,
            resolution?.optBoolean("shouldRunForegroundService", true) ?: true,
            resolution?.optBoolean("shouldTrack", true) ?: true,
            resolution?.optString("state", "attendance") ?: "attendance",
            resolution?.optBoolean("shouldPersistLocation", true) ?: true,
            resolution?.optBoolean("shouldShowComplianceAlerts", false) ?: false
        )
        // The extras mirror the stored config; mission_24h is always false for attendance
        // tracking.
        val intent = Intent(context, BackgroundLocationService::class.java).apply {
            action = "com.misano.background_location.START"
            putExtra("interval_minutes", intervalMinutes)
            putExtra("mission_24h", false)
            putExtra("window_start_minutes", windowStart)
            putExtra("window_end_minutes", windowEnd)
            putExtra("working_days_csv", workingDaysCsv)
            putExtra("weekly_windows_json", weeklyWindowsJson)
            putExtra("is_holiday_today", isHolidayToday)
        }
        // A refused start, such as a background-start limit, is logged and the alarm is still set,
        // so the restart receiver starts the service on its next tick.
        try {
            context.startForegroundService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Attendance tracking start refused", e)
        }
        TrackingAlarmScheduler.schedule(context)
    }

    private fun startMissionTracking(context: Context, config: JSONObject, resolution: JSONObject?) {
        // Mission tracking defaults to a 5-minute interval and caps it at 240 minutes, half the
        // attendance cap.
        val intervalMinutes = config.optInt("intervalMinutes", 5).coerceIn(1, 240)
        // A missing isMission24h is treated as a round-the-clock mission.
        val mission24h = config.optBoolean("isMission24h", true)
        val windowStart = config.optInt("windowStartMinutes", 0).coerceIn(0, 24 * 60)
        val windowEnd = config.optInt("windowEndMinutes", 24 * 60).coerceIn(0, 24 * 60)
        val workingDaysCsv = config.optString("workingDaysCsv", "")
        val weeklyWindowsJson = config.optString("weeklyWindowsJson", "")
        AttendanceNativePrefs.setTrackingEnabled(context, true)
        // Missions store a full-day compliance window of 0 to 1440, no holiday and no compliance
        // alerts, whatever the config says.
        AttendanceNativePrefs.setTrackingConfig(
            context, intervalMinutes, mission24h, windowStart, windowEnd,
            workingDaysCsv.takeIf { it.isNotBlank() }, false, weeklyWindowsJson,
            0, 24 * 60,
            resolution?.optBoolean("shouldRunForegroundService", true) ?: true,
            resolution?.optBoolean("shouldTrack", true) ?: true,
            resolution?.optString("state", "mission") ?: "mission",
            resolution?.optBoolean("shouldPersistLocation", true) ?: true,
            false
        )
        val intent = Intent(context, BackgroundLocationService::class.java).apply {
            action = "com.misano.background_location.START"
            putExtra("interval_minutes", intervalMinutes)
            putExtra("mission_24h", mission24h)
            putExtra("window_start_minutes", windowStart)
            putExtra("window_end_minutes", windowEnd)
            putExtra("working_days_csv", workingDaysCsv)
            putExtra("weekly_windows_json", weeklyWindowsJson)
            putExtra("is_holiday_today", false)
        }
        // As in startNormalTracking, a refused start is only logged, and the alarm below is still
        // scheduled.
        try {
            context.startForegroundService(intent)
            Log.i(TAG, "Mission tracking started (interval=${intervalMinutes}min)")
        } catch (e: Exception) {
            Log.w(TAG, "Mission tracking start refused", e)
        }
        TrackingAlarmScheduler.schedule(context)
    }

    /**
     * Delivers the STOP action through startService so that the service handles it as a command;
     * if startService throws, for example under a background-start limit, stopService is tried,
     * and its failure is ignored.
     */
    private fun stopMissionLocationService(context: Context) {
        val intent = Intent(context, BackgroundLocationService::class.java).apply {
            action = "com.misano.background_location.STOP"
        }
        try {
            context.startService(intent)
        } catch (e: Exception) {
            try { context.stopService(intent) } catch (e2: Exception) {}
        }
    }
}
