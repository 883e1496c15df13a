/*
 * Persists the app's native-side attendance state: server config and language, face-verification
 * expiry, tracking schedule and resolution flags, holiday and alert day markers, a bounded queue
 * of offline logs, the last punch, incoming-call handoff data, a Wi-Fi hint, the last good
 * location fix and leave windows. Most values live in one private SharedPreferences file reached
 * through prefs(). Some are also, or only, kept in small text or JSON files under filesDir. Base
 * URL, token and language are written to both stores, and their readers prefer the file. Writes
 * use apply(), so they are asynchronous, and file errors are swallowed and turned into defaults.
 * Tehran calendar dates in yyyy-MM-dd form stamp the holiday snapshot and decide when the holiday
 * flag goes stale.
 */
package com.misano

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Native-side storage for attendance tracking/logging config and offline pending logs.
object AttendanceNativePrefs {
  /**
   * Name of the single SharedPreferences file that every accessor in this object reads and writes.
   */
  private const val PREFS_NAME = "oxin_attendance"

  private const val KEY_BASE_URL = "base_url"
  private const val KEY_TOKEN = "token"
  private const val KEY_APP_LANGUAGE = "app_language" // "fa" | "en"
  private const val KEY_APP_IN_FOREGROUND = "app_in_foreground"

  /**
   * Plain-text file holding the lines baseUrl=, token= and language=, in that order. getBaseUrl
   * reads only the first line and getToken only the second, so the order must not change.
   */
  private const val CONFIG_FILENAME = "attendance_config.txt"

  private const val KEY_TRACKING_ENABLED = "tracking_enabled"
  private const val KEY_TRACKING_INTERVAL_MINUTES = "tracking_interval_minutes"
  private const val KEY_MISSION_24H = "mission_24h"
  private const val KEY_WINDOW_START_MINUTES = "window_start_minutes"
  private const val KEY_WINDOW_END_MINUTES = "window_end_minutes"
  private const val KEY_WORKING_DAYS = "working_days"
  private const val KEY_WEEKLY_WINDOWS_JSON = "weekly_windows_json"
  private const val KEY_COMPLIANCE_WINDOW_START = "compliance_window_start_minutes"
  private const val KEY_COMPLIANCE_WINDOW_END = "compliance_window_end_minutes"
  private const val KEY_SHOULD_RUN_FOREGROUND = "should_run_foreground_service"
  private const val KEY_SHOULD_TRACK = "should_track"
  private const val KEY_RESOLVED_STATE = "resolved_tracking_state"
  private const val KEY_SHOULD_PERSIST = "should_persist_location"
  private const val KEY_SHOULD_SHOW_COMPLIANCE = "should_show_compliance_alerts"
  private const val KEY_IS_HOLIDAY_TODAY = "is_holiday_today"
  private const val KEY_HOLIDAY_CONTEXT_KNOWN = "holiday_context_known"
  /**
   * Tehran date of the last time the holiday flag was set or marked stale;
   * refreshHolidayRolloverForTehranDateChange compares it with today.
   */
  private const val KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD = "holiday_snapshot_tehran_ymd"
  private const val KEY_LAST_MISSION_TRACKING_SENT_AT = "last_mission_tracking_sent_at" // epoch millis

  private const val KEY_NOTIFICATION_STATE = "notification_state"
  /** Tehran calendar date (YYYY-MM-DD) stored for the no-check-in alert. */
  private const val KEY_NO_CHECKIN_ALERT_YMD = "no_checkin_alert_ymd"
  /** Tehran calendar date (YYYY-MM-DD) stored for the pre-end-shift alert. */
  private const val KEY_PRE_END_SHIFT_ALERT_YMD = "pre_end_shift_alert_ymd"

  private const val KEY_PENDING_LOGS = "pending_logs" // JSON array string

  /**
   * Cap on queued offline logs. Past this size the oldest entries are dropped, so only the newest
   * 400 remain.
   */
  private const val MAX_PENDING_LOGS = 400

  /**
   * Goes through the application context, so any Activity, Service or receiver context reaches the
   * same preferences file.
   */
  fun prefs(context: Context): SharedPreferences {
    return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  private fun configFile(context: Context): File {
    return File(context.applicationContext.filesDir, CONFIG_FILENAME)
  }

  private fun foregroundFile(context: Context): File {
    return File(context.applicationContext.filesDir, "app_foreground.txt")
  }

  /**
   * Rewrites the whole file on each call, so callers must pass all three values. setAppLanguage
   * and setConfig read the other two values first so that nothing is lost. Write failures are
   * swallowed.
   */
  private fun writeConfigFile(context: Context, baseUrl: String, token: String, language: String) {
    try {
      configFile(context).writeText(
        "baseUrl=$baseUrl\n" +
          "token=$token\n" +
          "language=$language"
      )
    } catch (_: Exception) {
      // ignore file write errors
    }
  }

  /**
   * Takes the first line whose key is "language", wherever that line sits, and treats any value
   * other than "en" or "fa" as absent. If the file is missing, unreadable or has no valid
   * language, it falls back to prefs, defaulting to "fa". Example: the line "language= en " splits
   * once at "=", trims to "en" and is returned.
   */
  fun getAppLanguage(context: Context): String {
    var fileLang: String? = null
    try {
      val f = configFile(context)
      if (f.exists()) {
        fileLang = f.readText()
          .lineSequence()
          .mapNotNull { line ->
            val parts = line.split("=", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            if (parts[0].trim() != "language") return@mapNotNull null
            parts[1].trim()
          }
          .firstOrNull()
          ?.let { lang ->
            if (lang == "en" || lang == "fa") lang else null
          }
      }
    } catch (_: Exception) {
      // fall back
    }

    return fileLang ?: (prefs(context).getString(KEY_APP_LANGUAGE, "fa") ?: "fa")
  }

  /**
   * Any value other than exactly "en", including null, is stored as "fa". The config file is then
   * rewritten with the current base URL and token, which are read back from the file, so changing
   * the language keeps them.
   */
  fun setAppLanguage(context: Context, language: String?) {
    val lang = if (language == "en") "en" else "fa"
    prefs(context).edit().putString(KEY_APP_LANGUAGE, lang).apply()
    writeConfigFile(context, getBaseUrl(context), getToken(context), lang)
  }

  /**
   * Only the first line counts, and it must start with "baseUrl=". If the file is missing or that
   * line differs, the result is "" rather than the prefs value. Prefs are consulted only when file
   * access throws.
   */
  fun getBaseUrl(context: Context): String {
    try {
      val f = configFile(context)
      if (f.exists()) {
        val lines = f.readText().split("\n")
        if (lines.size >= 1 && lines[0].startsWith("baseUrl=")) {
          return lines[0].removePrefix("baseUrl=").trim()
        }
      }
      return ""
    } catch (_: Exception) {
      // fall back
      return prefs(context).getString(KEY_BASE_URL, "") ?: ""
    }
  }

  /**
   * Works like getBaseUrl but on the second line, which must start with "token=". A file with
   * fewer than two lines yields "".
   */
  fun getToken(context: Context): String {
    try {
      val f = configFile(context)
      if (f.exists()) {
        val lines = f.readText().split("\n")
        if (lines.size >= 2 && lines[1].startsWith("token=")) {
          return lines[1].removePrefix("token=").trim()
        }
      }
      return ""
    } catch (_: Exception) {
      // fall back
      return prefs(context).getString(KEY_TOKEN, "") ?: ""
    }
  }

  /**
   * Null or blank inputs are stored as "". The language is read first so that rewriting the config
   * file keeps it. Prefs are written before the file, and an empty token also ends any
   * face-verification session.
   */
  fun setConfig(context: Context, baseUrl: String?, token: String?) {
    val bu = baseUrl?.takeIf { it.isNotBlank() } ?: ""
    val tk = token?.takeIf { it.isNotBlank() } ?: ""
    val language = getAppLanguage(context)
    prefs(context).edit()
      .putString(KEY_BASE_URL, bu)
      .putString(KEY_TOKEN, tk)
      .apply()
    // Also write to the config file
    writeConfigFile(context, bu, tk, language)
    if (tk.isBlank()) {
      clearFaceVerifiedUntil(context)
    }
  }

  private const val KEY_FACE_VERIFIED_UNTIL_MS = "face_verified_until_ms"
  private const val FACE_SESSION_FILENAME = "face_session.txt"

  private fun faceSessionFile(context: Context): File {
    return File(context.applicationContext.filesDir, FACE_SESSION_FILENAME)
  }

  /** Stores the face-verification expiry in SharedPreferences and in a small file. */
  fun setFaceVerifiedUntil(context: Context, untilMs: Long) {
    // A zero or negative expiry is stored as 0, which isFaceSessionActive treats as no session.
    val value = if (untilMs > 0L) untilMs else 0L
    prefs(context).edit().putLong(KEY_FACE_VERIFIED_UNTIL_MS, value).apply()
    try {
      faceSessionFile(context).writeText("untilMs=$value")
    } catch (_: Exception) {
      // ignore
    }
  }

  /**
   * Removes both copies, so neither the file nor the prefs fallback in getFaceVerifiedUntilMs can
   * bring back an old expiry.
   */
  fun clearFaceVerifiedUntil(context: Context) {
    prefs(context).edit().remove(KEY_FACE_VERIFIED_UNTIL_MS).apply()
    try {
      faceSessionFile(context).delete()
    } catch (_: Exception) {
      // ignore
    }
  }

  /**
   * The file value wins when it has the untilMs= prefix and parses as a Long. A missing file, a
   * wrong prefix, a bad number or a read error all fall through to prefs, which default to 0.
   */
  fun getFaceVerifiedUntilMs(context: Context): Long {
    try {
      val f = faceSessionFile(context)
      if (f.exists()) {
        val raw = f.readText().trim()
        if (raw.startsWith("untilMs=")) {
          raw.removePrefix("untilMs=").trim().toLongOrNull()?.let { return it }
        }
      }
    } catch (_: Exception) {
      // fall back to SharedPreferences
    }
    return prefs(context).getLong(KEY_FACE_VERIFIED_UNTIL_MS, 0L)
  }

  /**
   * A session is active only while the expiry is positive and atMs is strictly before it. Example:
   * until=1000 gives true at atMs=999 and false at atMs=1000.
   */
  fun isFaceSessionActive(context: Context, atMs: Long = System.currentTimeMillis()): Boolean {
    val until = getFaceVerifiedUntilMs(context)
    return until > 0L && atMs < until
  }

  /**
   * Keeps the last max elements and returns the same instance when nothing needs trimming.
   * Example: with 403 entries and max 400, start is 3, so indices 3 to 402 are copied and the
   * three oldest are dropped.
   */
  private fun JSONArray.trimTailMax(max: Int): JSONArray {
    if (this.length() <= max) return this
    val start = this.length() - max
    val trimmed = JSONArray()
    for (i in start until this.length()) {
      trimmed.put(this.get(i))
    }
    return trimmed
  }

  /**
   * Does a read-modify-write of the stored JSON string. If the stored text fails to parse, it is
   * replaced by a new array holding only this log.
   */
  fun addPendingLog(context: Context, log: JSONObject) {
    val p = prefs(context)
    val raw = p.getString(KEY_PENDING_LOGS, "[]")
    val arr = try { JSONArray(raw ?: "[]") } catch (_: Exception) { JSONArray() }
    arr.put(log)
    val trimmed = arr.trimTailMax(MAX_PENDING_LOGS)
    p.edit().putString(KEY_PENDING_LOGS, trimmed.toString()).apply()
  }

  /**
   * Returns at most MAX_PENDING_LOGS entries and writes back only when trimming removed something.
   * Unparsable stored text yields an empty array, and the stored value is not rewritten in that
   * case.
   */
  fun getPendingLogs(context: Context): JSONArray {
    val p = prefs(context)
    val raw = p.getString(KEY_PENDING_LOGS, "[]")
    val arr = try { JSONArray(raw ?: "[]") } catch (_: Exception) { JSONArray() }
    val trimmed = arr.trimTailMax(MAX_PENDING_LOGS)
    if (trimmed.length() != arr.length()) {
      p.edit().putString(KEY_PENDING_LOGS, trimmed.toString()).apply()
    }
    return trimmed
  }

  /**
   * Stores the literal "[]" rather than removing the key, so later reads parse an empty array.
   */
  fun clearPendingLogs(context: Context) {
    prefs(context).edit().putString(KEY_PENDING_LOGS, "[]").apply()
  }

  /**
   * Replaces the whole queue with the given array. If the input is longer than the cap, only its
   * newest entries are kept.
   */
  fun replacePendingLogs(context: Context, logs: JSONArray) {
    val trimmed = logs.trimTailMax(MAX_PENDING_LOGS)
    prefs(context).edit().putString(KEY_PENDING_LOGS, trimmed.toString()).apply()
  }

  /**
   * Counts through getPendingLogs, so calling it can also persist a trim. Any exception counts as
   * 0.
   */
  fun pendingLogsCount(context: Context): Int {
    return try {
      getPendingLogs(context).length()
    } catch (_: Exception) {
      0
    }
  }

  /**
   * Writes to both prefs and a file. isAppInForeground reads the prefs copy and
   * isAppInForegroundFromFile reads the file.
   */
  fun setAppInForeground(context: Context, value: Boolean) {
    prefs(context).edit().putBoolean(KEY_APP_IN_FOREGROUND, value).apply()
    // Also write to a file
    try {
      foregroundFile(context).writeText(if (value) "true" else "false")
    } catch (_: Exception) {
      // ignore
    }
  }

  fun isAppInForeground(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_APP_IN_FOREGROUND, false)
  }

  /**
   * A missing or unreadable file reads as false. Only the exact trimmed text "true" counts as
   * foreground.
   */
  fun isAppInForegroundFromFile(context: Context): Boolean {
    return try {
      val f = foregroundFile(context)
      f.readText().trim() == "true"
    } catch (_: Exception) {
      false
    }
  }

  fun setTrackingEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
  }

  fun getTrackingEnabled(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_TRACKING_ENABLED, false)
  }

  /**
   * Clamped to 1 through 480 minutes. The getter applies the same clamp and defaults to 10 when
   * the value was never written.
   */
  fun setTrackingIntervalMinutes(context: Context, minutes: Int) {
    val m = minutes.coerceIn(1, 480)
    prefs(context).edit().putInt(KEY_TRACKING_INTERVAL_MINUTES, m).apply()
  }

  fun getTrackingIntervalMinutes(context: Context): Int {
    return prefs(context).getInt(KEY_TRACKING_INTERVAL_MINUTES, 10).coerceIn(1, 480)
  }

  /**
   * Writes the whole schedule in one editor, so readers see either the old set or the new one.
   * Window and compliance values are minutes of the day clamped to 0 through 1440, where 1440 is
   * the end of the day. Blank weekly JSON is stored as "", and resolvedState is cut to 32
   * characters. The call also marks the holiday flag as known and stamps today's Tehran date, so
   * the rollover check treats it as fresh until the Tehran day changes.
   */
  fun setTrackingConfig(
    context: Context,
    intervalMinutes: Int,
    isMission24h: Boolean,
    windowStartMinutes: Int,
    windowEndMinutes: Int,
    workingDaysCsv: String?,
    isHolidayToday: Boolean = false,
    weeklyWindowsJson: String? = null,
    complianceWindowStartMinutes: Int = 0,
    complianceWindowEndMinutes: Int = 1440,
    shouldRunForegroundService: Boolean = true,
    shouldTrack: Boolean = true,
    resolvedState: String = "",
    shouldPersistLocation: Boolean = true,
    shouldShowComplianceAlerts: Boolean = false,
  ) {
    // A 24-hour mission narrows the interval cap. Example: intervalMinutes=300 is stored as 240
    // when isMission24h is true and as 300 otherwise.
    val maxInterval = if (isMission24h) 240 else 480
    prefs(context).edit()
      .putInt(KEY_TRACKING_INTERVAL_MINUTES, intervalMinutes.coerceIn(1, maxInterval))
      .putBoolean(KEY_MISSION_24H, isMission24h)
      .putInt(KEY_WINDOW_START_MINUTES, windowStartMinutes.coerceIn(0, 1440))
      .putInt(KEY_WINDOW_END_MINUTES, windowEndMinutes.coerceIn(0, 1440))
      .putString(KEY_WORKING_DAYS, workingDaysCsv ?: "")
      .putBoolean(KEY_IS_HOLIDAY_TODAY, isHolidayToday)
      .putBoolean(KEY_HOLIDAY_CONTEXT_KNOWN, true)
      .putString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, tehranCalendarYmdYyyyMmDd())
      .putString(KEY_WEEKLY_WINDOWS_JSON, weeklyWindowsJson?.takeIf { it.isNotBlank() } ?: "")
      .putInt(KEY_COMPLIANCE_WINDOW_START, complianceWindowStartMinutes.coerceIn(0, 1440))
      .putInt(KEY_COMPLIANCE_WINDOW_END, complianceWindowEndMinutes.coerceIn(0, 1440))
      .putBoolean(KEY_SHOULD_RUN_FOREGROUND, shouldRunForegroundService)
      .putBoolean(KEY_SHOULD_TRACK, shouldTrack)
      .putString(KEY_RESOLVED_STATE, resolvedState.take(32))
      .putBoolean(KEY_SHOULD_PERSIST, shouldPersistLocation)
      .putBoolean(KEY_SHOULD_SHOW_COMPLIANCE, shouldShowComplianceAlerts)
      .apply()
  }

  /**
   * With defaults of 0 and 1440, an unset compliance window covers the whole day.
   */
  fun getComplianceWindowStartMinutes(context: Context): Int {
    return prefs(context).getInt(KEY_COMPLIANCE_WINDOW_START, 0).coerceIn(0, 1440)
  }

  fun getComplianceWindowEndMinutes(context: Context): Int {
    return prefs(context).getInt(KEY_COMPLIANCE_WINDOW_END, 1440).coerceIn(0, 1440)
  }

  /**
   * Defaults to true when setTrackingConfig or setTrackingResolutionFlags has never written it;
   * shouldTrack and shouldPersistLocation default the same way.
   */
  fun shouldRunForegroundService(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_SHOULD_RUN_FOREGROUND, true)
  }

  fun shouldTrack(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_SHOULD_TRACK, true)
  }

  fun getResolvedTrackingState(context: Context): String {
    return prefs(context).getString(KEY_RESOLVED_STATE, "") ?: ""
  }

  fun shouldPersistLocation(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_SHOULD_PERSIST, true)
  }

  /**
   * Updates only the four resolution values and leaves the schedule and holiday data untouched.
   * resolvedState is cut to 32 characters, as in setTrackingConfig.
   */
  fun setTrackingResolutionFlags(
    context: Context,
    shouldTrack: Boolean,
    shouldPersistLocation: Boolean,
    shouldRunForegroundService: Boolean,
    resolvedState: String,
  ) {
    prefs(context).edit()
      .putBoolean(KEY_SHOULD_TRACK, shouldTrack)
      .putBoolean(KEY_SHOULD_PERSIST, shouldPersistLocation)
      .putBoolean(KEY_SHOULD_RUN_FOREGROUND, shouldRunForegroundService)
      .putString(KEY_RESOLVED_STATE, resolvedState.take(32))
      .apply()
  }

  fun shouldShowComplianceAlerts(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_SHOULD_SHOW_COMPLIANCE, false)
  }

  /**
   * Reads the current instant in the Asia/Tehran zone. Calendar months are zero-based, hence the
   * +1. Locale.US keeps the digits ASCII whatever the device locale, and zero-padding lets stored
   * dates be compared as plain strings.
   */
  fun tehranCalendarYmdYyyyMmDd(): String {
    val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Tehran"))
    val y = cal.get(java.util.Calendar.YEAR)
    val m = cal.get(java.util.Calendar.MONTH) + 1
    val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
    return String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m, d)
  }

  /** When false, no holiday flag has been supplied for the current Tehran day — treat as unknown. */
  fun isHolidayContextKnown(context: Context): Boolean =
    prefs(context).getBoolean(KEY_HOLIDAY_CONTEXT_KNOWN, true)

  /**
   * Marks the holiday flag as unknown and stamps today's date, so the rollover check does not
   * report a change again on the same Tehran day.
   */
  fun markHolidayContextStale(context: Context) {
    prefs(context).edit()
      .putBoolean(KEY_HOLIDAY_CONTEXT_KNOWN, false)
      .putString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, tehranCalendarYmdYyyyMmDd())
      .apply()
  }

  /**
   * Returns true if the Tehran calendar day changed since the stored snapshot,
   * and clears [KEY_HOLIDAY_CONTEXT_KNOWN] in that case.
   */
  fun refreshHolidayRolloverForTehranDateChange(context: Context): Boolean {
    val today = tehranCalendarYmdYyyyMmDd()
    val p = prefs(context)
    val last = p.getString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, "") ?: ""
    // On the first run, with no snapshot yet, the method only records today and reports no change.
    if (last.isBlank()) {
      p.edit().putString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, today).apply()
      return false
    }
    if (last == today) return false
    // A new Tehran day marks the flag unknown and moves the snapshot forward, so it returns true
    // only once per day change.
    p.edit()
      .putBoolean(KEY_HOLIDAY_CONTEXT_KNOWN, false)
      .putString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, today)
      .apply()
    return true
  }

  fun isMission24h(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_MISSION_24H, false)
  }

  /**
   * With defaults of 0 and 1440, an unset tracking window covers the whole day;
   * getWindowEndMinutes supplies the 1440.
   */
  fun getWindowStartMinutes(context: Context): Int {
    return prefs(context).getInt(KEY_WINDOW_START_MINUTES, 0).coerceIn(0, 1440)
  }

  fun getWindowEndMinutes(context: Context): Int {
    return prefs(context).getInt(KEY_WINDOW_END_MINUTES, 1440).coerceIn(0, 1440)
  }

  fun getWorkingDaysCsv(context: Context): String {
    return prefs(context).getString(KEY_WORKING_DAYS, "") ?: ""
  }

  fun isHolidayToday(context: Context): Boolean {
    return prefs(context).getBoolean(KEY_IS_HOLIDAY_TODAY, false)
  }

  /**
   * Setting the flag directly also marks it as known and dated today, the same as
   * setTrackingConfig does.
   */
  fun setIsHolidayToday(context: Context, isHolidayToday: Boolean) {
    prefs(context).edit()
      .putBoolean(KEY_IS_HOLIDAY_TODAY, isHolidayToday)
      .putBoolean(KEY_HOLIDAY_CONTEXT_KNOWN, true)
      .putString(KEY_HOLIDAY_SNAPSHOT_TEHRAN_YMD, tehranCalendarYmdYyyyMmDd())
      .apply()
  }

  fun getWeeklyWindowsJson(context: Context): String {
    return prefs(context).getString(KEY_WEEKLY_WINDOWS_JSON, "") ?: ""
  }

  /**
   * Epoch milliseconds of the last mission tracking send, or 0 when none has been recorded.
   */
  fun getLastMissionTrackingSentAt(context: Context): Long {
    return prefs(context).getLong(KEY_LAST_MISSION_TRACKING_SENT_AT, 0L)
  }

  fun setLastMissionTrackingSentAt(context: Context, timeMillis: Long) {
    prefs(context).edit().putLong(KEY_LAST_MISSION_TRACKING_SENT_AT, timeMillis).apply()
  }

  /**
   * A null or blank state is stored as "".
   */
  fun setNotificationState(context: Context, state: String?) {
    prefs(context).edit().putString(KEY_NOTIFICATION_STATE, state?.takeIf { it.isNotBlank() } ?: "")
      .apply()
  }

  fun getNotificationState(context: Context): String =
    prefs(context).getString(KEY_NOTIFICATION_STATE, "") ?: ""

  fun getNoCheckInAlertYmd(context: Context): String =
    prefs(context).getString(KEY_NO_CHECKIN_ALERT_YMD, "") ?: ""

  /**
   * Stores the string as given, with no format check. It is meant to be compared with the output
   * of tehranCalendarYmdYyyyMmDd.
   */
  fun setNoCheckInAlertYmd(context: Context, ymd: String) {
    prefs(context).edit().putString(KEY_NO_CHECKIN_ALERT_YMD, ymd).apply()
  }

  fun getPreEndShiftAlertYmd(context: Context): String =
    prefs(context).getString(KEY_PRE_END_SHIFT_ALERT_YMD, "") ?: ""

  fun setPreEndShiftAlertYmd(context: Context, ymd: String) {
    prefs(context).edit().putString(KEY_PRE_END_SHIFT_ALERT_YMD, ymd).apply()
  }

  // ——— File-backed punch snapshot ———
  private const val PUNCH_STATE_FILENAME = "attendance_punch_state.txt"

  /** Persist last punch type + Tehran day of last enter. */
  fun setPunchSnapshot(context: Context, lastCheckType: String?, lastEnterTehranYmd: String?) {
    // Trims and lowercases the type and keeps only "enter" or "exit". Anything else, including
    // null, becomes "".
    val lct = lastCheckType?.trim()?.lowercase(Locale.US)?.let {
      when (it) {
        "enter" -> "enter"
        "exit" -> "exit"
        else -> ""
      }
    } ?: ""
    val enterYmd = lastEnterTehranYmd?.trim()?.takeIf { it.isNotEmpty() } ?: ""
    // Keep the stored enter day when none is given for a non-enter punch.
    val enterDayToPersist =
      when {
        // An enter punch with no day supplied uses today's Tehran date.
        lct == "enter" -> enterYmd.ifBlank { tehranCalendarYmdYyyyMmDd() }
        // A supplied day is kept for any punch type. Otherwise the day already in the file is
        // carried over, so an exit keeps the last enter day.
        enterYmd.isNotBlank() -> enterYmd
        else -> getLastEnterTehranYmd(context)
      }
    try {
      val f = File(context.applicationContext.filesDir, PUNCH_STATE_FILENAME)
      // Replaces both fields with key=value lines in the format readPunchField parses. Write
      // failures are swallowed.
      f.writeText("lastCheckType=$lct\nlastEnterYmd=$enterDayToPersist\n")
    } catch (_: Exception) {
      // ignore
    }
  }

  fun getLastCheckType(context: Context): String {
    return readPunchField(context, "lastCheckType")
  }

  fun getLastEnterTehranYmd(context: Context): String {
    return readPunchField(context, "lastEnterYmd")
  }

  /** True when the last stored punch is an enter. */
  fun hasOpenEnter(context: Context): Boolean {
    // Matches only the lowercase "enter", which setPunchSnapshot guarantees by normalizing the
    // type.
    return getLastCheckType(context) == "enter"
  }

  fun hasEnterToday(context: Context): Boolean {
    val last = getLastEnterTehranYmd(context)
    // A blank stored day never matches, so no recorded enter means false.
    return last.isNotBlank() && last == tehranCalendarYmdYyyyMmDd()
  }

  /**
   * Returns the trimmed value of the first line whose key matches. A missing file, a missing key
   * or any exception gives "".
   */
  private fun readPunchField(context: Context, key: String): String {
    return try {
      val f = File(context.applicationContext.filesDir, PUNCH_STATE_FILENAME)
      if (!f.exists()) return ""
      f.readText()
        .lineSequence()
        .mapNotNull { line ->
          val parts = line.split("=", limit = 2)
          if (parts.size != 2) return@mapNotNull null
          if (parts[0].trim() != key) return@mapNotNull null
          parts[1].trim()
        }
        .firstOrNull()
        .orEmpty()
    } catch (_: Exception) {
      ""
    }
  }

  // ——— Incoming call: triple (callId, fromUserId, fromName) ———
  private const val KEY_PENDING_CALL_ID = "pending_call_id"
  private const val KEY_PENDING_CALL_FROM_USER_ID = "pending_call_from_user_id"
  private const val KEY_PENDING_CALL_FROM_NAME = "pending_call_from_name"
  private const val KEY_LAUNCH_ANSWER = "launch_answer"

  /**
   * A blank callId or fromUserId is stored as "". The name is kept as given, with null becoming
   * "". getPendingIncomingCall treats an empty callId as no call.
   */
  fun setPendingIncomingCall(context: Context, callId: String?, fromUserId: String?, fromName: String?) {
    prefs(context).edit()
      .putString(KEY_PENDING_CALL_ID, callId?.takeIf { it.isNotBlank() } ?: "")
      .putString(KEY_PENDING_CALL_FROM_USER_ID, fromUserId?.takeIf { it.isNotBlank() } ?: "")
      .putString(KEY_PENDING_CALL_FROM_NAME, fromName ?: "")
      .apply()
  }

  /**
   * Returns null when there is no call id. The user id and name may still be empty.
   */
  fun getPendingIncomingCall(context: Context): Triple<String, String, String>? {
    val p = prefs(context)
    val callId = p.getString(KEY_PENDING_CALL_ID, "") ?: ""
    if (callId.isBlank()) return null
    val fromUserId = p.getString(KEY_PENDING_CALL_FROM_USER_ID, "") ?: ""
    val fromName = p.getString(KEY_PENDING_CALL_FROM_NAME, "") ?: ""
    return Triple(callId, fromUserId, fromName)
  }

  /**
   * KEY_LAUNCH_ANSWER is left in place, but getLaunchAnswerExtras then returns null because the
   * shared call id is gone.
   */
  fun clearPendingIncomingCall(context: Context) {
    prefs(context).edit()
      .remove(KEY_PENDING_CALL_ID)
      .remove(KEY_PENDING_CALL_FROM_USER_ID)
      .remove(KEY_PENDING_CALL_FROM_NAME)
      .apply()
  }

  /** Marks the launch as answering the given call and stores its details. */
  fun setLaunchAnswerExtras(context: Context, callId: String?, fromUserId: String?, fromName: String?) {
    // Uses the same call keys as setPendingIncomingCall, so it overwrites any pending call, and
    // clearing either record clears the shared details.
    prefs(context).edit()
      .putBoolean(KEY_LAUNCH_ANSWER, true)
      .putString(KEY_PENDING_CALL_ID, callId?.takeIf { it.isNotBlank() } ?: "")
      .putString(KEY_PENDING_CALL_FROM_USER_ID, fromUserId?.takeIf { it.isNotBlank() } ?: "")
      .putString(KEY_PENDING_CALL_FROM_NAME, fromName ?: "")
      .apply()
  }

  fun getLaunchAnswerExtras(context: Context): Triple<String, String, String>? {
    val p = prefs(context)
    // Both the launch flag and a non-blank call id are required.
    if (!p.getBoolean(KEY_LAUNCH_ANSWER, false)) return null
    val callId = p.getString(KEY_PENDING_CALL_ID, "") ?: ""
    if (callId.isBlank()) return null
    val fromUserId = p.getString(KEY_PENDING_CALL_FROM_USER_ID, "") ?: ""
    val fromName = p.getString(KEY_PENDING_CALL_FROM_NAME, "") ?: ""
    return Triple(callId, fromUserId, fromName)
  }

  /**
   * Removes the launch flag together with the shared call keys.
   */
  fun clearLaunchAnswerExtras(context: Context) {
    prefs(context).edit()
      .remove(KEY_LAUNCH_ANSWER)
      .remove(KEY_PENDING_CALL_ID)
      .remove(KEY_PENDING_CALL_FROM_USER_ID)
      .remove(KEY_PENDING_CALL_FROM_NAME)
      .apply()
  }

  // ——— WiFi attendance hint ———
  private const val WIFI_HINT_FILENAME = "attendance_wifi_hint.json"
  /** Last good location fix (lat, lng, time). */
  private const val LAST_GOOD_FIX_FILENAME = "attendance_last_good_fix.json"

  /**
   * One access point and its coordinates. readWifiAttendanceHint builds one only when the SSID or
   * BSSID is non-empty and both coordinates are numbers.
   */
  data class WifiApHint(
    val ssid: String,
    val bssid: String,
    val lat: Double,
    val lng: Double,
  )

  /**
   * Flat identifier lists, optional top-level coordinates and per-access-point pairs. A stored
   * hint yields this only if at least one list is non-empty.
   */
  data class WifiAttendanceHint(
    val ssids: List<String>,
    val bssids: List<String>,
    val lat: Double?,
    val lng: Double?,
    val pairs: List<WifiApHint>,
  )

  private fun wifiHintFile(context: Context): File {
    return File(context.applicationContext.filesDir, WIFI_HINT_FILENAME)
  }

  private fun lastGoodFixFile(context: Context): File {
    return File(context.applicationContext.filesDir, LAST_GOOD_FIX_FILENAME)
  }

  /** Write WiFi attendance hint JSON (ssids, bssids, pairs, lat?, lng?) if it parses. */
  fun writeWifiAttendanceHintJson(context: Context, json: String) {
    // Parses only to check that the text is a JSON object. The original string is written
    // unchanged, and invalid input leaves the previous file in place.
    try {
      JSONObject(json)
      wifiHintFile(context).writeText(json)
    } catch (_: Exception) {
      // ignore invalid JSON
    }
  }

  /** Read the stored WiFi attendance hint; returns null if missing/invalid. */
  fun readWifiAttendanceHint(context: Context): WifiAttendanceHint? {
    try {
      val f = wifiHintFile(context)
      if (!f.exists()) return null
      val obj = JSONObject(f.readText())
      // Blank or missing entries are dropped, and a missing array becomes an empty list; the
      // bssids list below works the same way.
      val ssids = obj.optJSONArray("ssids")?.let { arr ->
        (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").trim().takeIf { it.isNotEmpty() } }
      } ?: emptyList()
      val bssids = obj.optJSONArray("bssids")?.let { arr ->
        (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").trim().takeIf { it.isNotEmpty() } }
      } ?: emptyList()
      val pairs = mutableListOf<WifiApHint>()
      obj.optJSONArray("pairs")?.let { arr ->
        for (i in 0 until arr.length()) {
          val o = arr.optJSONObject(i) ?: continue
          val ssid = o.optString("ssid", "").trim()
          val bssid = o.optString("bssid", "").trim()
          // The NaN default marks an absent or non-numeric coordinate, so that pair is skipped.
          val lat = o.optDouble("lat", Double.NaN)
          val lng = o.optDouble("lng", Double.NaN)
          if ((ssid.isNotEmpty() || bssid.isNotEmpty()) && !lat.isNaN() && !lng.isNaN()) {
            pairs.add(WifiApHint(ssid, bssid, lat, lng))
          }
        }
      }
      // A hint with no identifiers at all is treated the same as a missing file.
      if (ssids.isEmpty() && bssids.isEmpty() && pairs.isEmpty()) return null
      // The top-level lat and lng are optional. An absent key or a non-numeric value gives null.
      val lat = when {
        !obj.has("lat") -> null
        else -> obj.optDouble("lat", Double.NaN).takeIf { !it.isNaN() }
      }
      val lng = when {
        !obj.has("lng") -> null
        else -> obj.optDouble("lng", Double.NaN).takeIf { !it.isNaN() }
      }
      return WifiAttendanceHint(ssids = ssids, bssids = bssids, lat = lat, lng = lng, pairs = pairs)
    } catch (_: Exception) {
      return null
    }
  }

  /**
   * Returns null unless both coordinates are numbers and t is positive. A missing t reads as 0 and
   * is rejected.
   */
  fun readLastGoodFix(context: Context): Triple<Double, Double, Long>? {
    return try {
      val f = lastGoodFixFile(context)
      if (!f.exists()) return null
      val obj = JSONObject(f.readText())
      val lat = obj.optDouble("lat", Double.NaN)
      val lng = obj.optDouble("lng", Double.NaN)
      val t = obj.optLong("t", 0L)
      if (lat.isNaN() || lng.isNaN() || t <= 0L) null else Triple(lat, lng, t)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Overwrites the previous fix. org.json rejects NaN or infinite doubles in put, so such input is
   * swallowed and the old file stays.
   */
  fun writeLastGoodFix(context: Context, lat: Double, lng: Double, timeMillis: Long) {
    try {
      val obj = JSONObject()
      obj.put("lat", lat)
      obj.put("lng", lng)
      obj.put("t", timeMillis)
      lastGoodFixFile(context).writeText(obj.toString())
    } catch (_: Exception) {
      // ignore
    }
  }

  // ——— Approved leave windows (ISO strings) ———
  private const val KEY_LEAVE_WINDOWS_JSON = "leave_windows_json"

  fun setLeaveWindowsJson(context: Context, json: String) {
    // The stored text is capped at 16,384 characters. Text that no longer parses as an array makes
    // isLeaveActiveNow return false.
    prefs(context).edit().putString(KEY_LEAVE_WINDOWS_JSON, json.take(16_384)).apply()
  }

  fun getLeaveWindowsJson(context: Context): String {
    return prefs(context).getString(KEY_LEAVE_WINDOWS_JSON, "") ?: ""
  }

  /**
   * Expects an array of objects with ISO instant strings "from" and "to". Entries that are not
   * objects, or whose bounds fail to parse, are skipped. Both ends count as inside: bounds that
   * parse to 1000 and 2000 give true at atMs=2000.
   */
  fun isLeaveActiveNow(context: Context, atMs: Long = System.currentTimeMillis()): Boolean {
    val raw = getLeaveWindowsJson(context)
    if (raw.isBlank()) return false
    return try {
      val arr = JSONArray(raw)
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val fromRaw = o.optString("from", "")
        val toRaw = o.optString("to", "")
        val from = parseIsoInstantMs(fromRaw) ?: continue
        val to = parseIsoInstantMs(toRaw) ?: continue
        if (atMs in from..to) return true
      }
      false
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Blank input, or anything Instant.parse rejects, gives null, so the leave window using it is
   * skipped.
   */
  private fun parseIsoInstantMs(raw: String): Long? {
    val t = raw.trim()
    if (t.isEmpty()) return null
    return try {
      java.time.Instant.parse(t).toEpochMilli()
    } catch (_: Exception) {
      null
    }
  }
}
