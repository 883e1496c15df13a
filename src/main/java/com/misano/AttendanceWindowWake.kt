/*
 * Decides, in Asia/Tehran local time, whether the attendance window is open now and how long to
 * wait until it next opens. Settings come from AttendanceNativePrefs: a CSV of working days, a
 * JSON object of per-weekday windows, and legacy start and end minutes. The legacy values are used
 * when the JSON gives no usable entry. Days are Calendar.DAY_OF_WEEK numbers, and times are
 * minutes since midnight.
 */
package com.misano

import android.content.Context
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

/** Tehran calendar minutes since midnight for worker wake scheduling. */
object AttendanceWindowWake {
  private val tehranZone: TimeZone by lazy { TimeZone.getTimeZone("Asia/Tehran") }

  /**
   * At 14:35 in Tehran this returns 14*60+35 = 875.
   */
  fun minutesFromMidnightTehran(): Int {
    val c = Calendar.getInstance(tehranZone)
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
  }

  fun dayOfWeekTehran(): Int = Calendar.getInstance(tehranZone).get(Calendar.DAY_OF_WEEK)

  fun workingDaysSet(context: Context): Set<Int> {
    val csv = AttendanceNativePrefs.getWorkingDaysCsv(context)
    // Non-numeric entries are dropped, so "1, 2,x" gives {1, 2}.
    return csv.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
  }

  /**
   * Today's JSON entry is used only when it has at least two values and, after both are clamped to
   * 0..1440, the end exceeds the start. For example, [600, 540] falls back to the legacy pair.
   */
  fun effectiveWindowPairToday(context: Context): Pair<Int, Int> {
    val json = AttendanceNativePrefs.getWeeklyWindowsJson(context)
    val legacyStart = AttendanceNativePrefs.getWindowStartMinutes(context)
    val legacyEnd = AttendanceNativePrefs.getWindowEndMinutes(context)
    if (json.isNotBlank()) {
      try {
        val obj = JSONObject(json)
        val key = dayOfWeekTehran().toString()
        if (obj.has(key)) {
          val pair = obj.getJSONArray(key)
          if (pair.length() >= 2) {
            val s = pair.getInt(0).coerceIn(0, 1440)
            val e = pair.getInt(1).coerceIn(0, 1440)
            if (e > s) return Pair(s, e)
          }
        }
      } catch (_: Exception) {
        // fall through
      }
    }
    return Pair(legacyStart, legacyEnd)
  }

  /**
   * Unlike the pair lookup, this takes the JSON start without checking it against the end.
   */
  fun windowStartForJavaDow(context: Context, javaDow: Int): Int {
    val json = AttendanceNativePrefs.getWeeklyWindowsJson(context)
    val legacyStart = AttendanceNativePrefs.getWindowStartMinutes(context)
    if (json.isNotBlank()) {
      try {
        val obj = JSONObject(json)
        val key = javaDow.toString()
        if (obj.has(key)) {
          val pair = obj.getJSONArray(key)
          if (pair.length() >= 2) return pair.getInt(0).coerceIn(0, 1440)
        }
      } catch (_: Exception) {
        // fall through
      }
    }
    return legacyStart
  }

  /**
   * A 24-hour mission overrides holidays and working days. The end minute is excluded, so with
   * 480..960 the window closes at 16:00.
   */
  fun isInsideAttendanceWindow(context: Context): Boolean {
    if (AttendanceNativePrefs.isMission24h(context)) return true
    if (AttendanceNativePrefs.isHolidayToday(context)) return false
    val workingDays = workingDaysSet(context)
    if (workingDays.isEmpty() || !workingDays.contains(dayOfWeekTehran())) return false
    val now = minutesFromMidnightTehran()
    val (startM, endM) = effectiveWindowPairToday(context)
    return now in startM until endM
  }

  fun delayMsUntilNextAttendanceWindow(context: Context): Long {
    val nowM = minutesFromMidnightTehran()
    val workingDays = workingDaysSet(context)
    val holidayToday = AttendanceNativePrefs.isHolidayToday(context)
    val (startToday, endToday) = effectiveWindowPairToday(context)
    val workingToday = workingDays.isNotEmpty() && workingDays.contains(dayOfWeekTehran())
    val delayMinutes = if (!holidayToday && workingToday) {
      when {
        nowM < startToday -> (startToday - nowM).coerceAtLeast(1)
        nowM >= endToday -> delayMinutesUntilNextWorkingDayWindowStart(context, nowM, workingDays)
        else -> delayMinutesUntilNextWorkingDayWindowStart(context, nowM, workingDays)
      }
    } else {
      delayMinutesUntilNextWorkingDayWindowStart(context, nowM, workingDays)
    }
    // Clamped to between one minute and seven days.
    return (delayMinutes.toLong() * 60 * 1000L).coerceIn(60_000L, 7 * 24 * 60 * 60 * 1000L)
  }

  private fun delayMinutesUntilNextWorkingDayWindowStart(context: Context, nowM: Int, workingDaysSet: Set<Int>): Int {
    val calendar = Calendar.getInstance(tehranZone)
    if (workingDaysSet.isEmpty()) {
      return (24 * 60 - nowM).coerceAtLeast(1)
    }
    for (offset in 1..7) {
      calendar.add(Calendar.DATE, 1)
      val javaDow = calendar.get(Calendar.DAY_OF_WEEK)
      if (!workingDaysSet.contains(javaDow)) continue
      val st = windowStartForJavaDow(context, javaDow)
      // At nowM 1000, with the next working day two days ahead starting at 480, the delay is 440 +
      // 1440 + 480 = 2360 minutes.
      return ((24 * 60 - nowM) + (offset - 1) * 24 * 60 + st).coerceAtLeast(1)
    }
    // Reached only when the set holds no number that matches any of the next seven days.
    return 60
  }
}
