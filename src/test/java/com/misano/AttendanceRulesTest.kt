package com.misano

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The schedule and storage rules that the tracking jobs rest on (AttendanceWindowWake, AttendanceNativePrefs). */
@RunWith(RobolectricTestRunner::class)
class AttendanceRulesTest {
  private val tehran = TimeZone.getTimeZone("Asia/Tehran")
  private val today = Calendar.getInstance(tehran).get(Calendar.DAY_OF_WEEK)
  private val tomorrow = today % 7 + 1

  private fun schedule(days: String, start: Int = 0, end: Int = 1440, weekly: String? = null, holiday: Boolean = false, mission: Boolean = false) =
    AttendanceNativePrefs.setTrackingConfig(app, 10, mission, start, end, days, holiday, weekly)

  @Test
  fun todaysWindowComesFromTheWeeklyJsonElseFromTheLegacyPair() {
    schedule("$today", 100, 200, """{"$today":[300,400]}""")
    assertEquals(300 to 400, AttendanceWindowWake.effectiveWindowPairToday(app))
    schedule("$today", 100, 200, """{"$today":[400,300]}""") // end before start
    assertEquals(100 to 200, AttendanceWindowWake.effectiveWindowPairToday(app))
    schedule("$today", 100, 200, """{"$tomorrow":[300,400]}""")
    assertEquals(100 to 200, AttendanceWindowWake.effectiveWindowPairToday(app))
  }

  @Test
  fun insideTheWindowOnlyOnAWorkingDayThatIsNoHolidayUnlessOnAMission() {
    schedule("$today")
    assertTrue(AttendanceWindowWake.isInsideAttendanceWindow(app))
    schedule("$today", holiday = true)
    assertFalse(AttendanceWindowWake.isInsideAttendanceWindow(app))
    schedule("$tomorrow")
    assertFalse(AttendanceWindowWake.isInsideAttendanceWindow(app))
    schedule("", holiday = true, mission = true)
    assertTrue(AttendanceWindowWake.isInsideAttendanceWindow(app))
  }

  @Test
  fun nextWakeIsTheNextWorkingDaysWindowStart() {
    schedule("$tomorrow", start = 480, weekly = """{"$tomorrow":[510,900]}""")
    val expected = Calendar.getInstance(tehran).apply {
      add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0)
    }.timeInMillis - System.currentTimeMillis()
    assertEquals(expected.toDouble(), AttendanceWindowWake.delayMsUntilNextAttendanceWindow(app).toDouble(), 90_000.0)
  }

  @Test
  fun configFileKeepsCredentialsAndLanguageTogether() {
    AttendanceNativePrefs.setConfig(app, "https://api.example.test", "t-1")
    AttendanceNativePrefs.setAppLanguage(app, "en")
    assertEquals("https://api.example.test", AttendanceNativePrefs.getBaseUrl(app))
    assertEquals("t-1", AttendanceNativePrefs.getToken(app))
    AttendanceNativePrefs.setConfig(app, "https://api.example.test", "t-2")
    assertEquals("en", AppLocale.getAppLanguage(app))
    assertEquals("Request approved.", AppLocale.getString(app, R.string.inbox_action_approved))
    AttendanceNativePrefs.setAppLanguage(app, "de")
    assertEquals("درخواست تأیید شد.", AppLocale.getString(app, R.string.inbox_action_approved))
  }

  @Test
  fun clearingTheTokenEndsTheFaceSession() {
    AttendanceNativePrefs.setConfig(app, "https://api.example.test", "t-1")
    AttendanceNativePrefs.setFaceVerifiedUntil(app, System.currentTimeMillis() + 60_000)
    assertTrue(AttendanceNativePrefs.isFaceSessionActive(app))
    AttendanceNativePrefs.setConfig(app, "https://api.example.test", " ")
    assertFalse(AttendanceNativePrefs.isFaceSessionActive(app))
  }

  @Test
  fun pendingLogsKeepTheNewest400() {
    repeat(405) { AttendanceNativePrefs.addPendingLog(app, JSONObject().put("n", it)) }
    val logs = AttendanceNativePrefs.getPendingLogs(app)
    assertEquals(400, logs.length())
    assertEquals(5, logs.getJSONObject(0).getInt("n"))
    assertEquals(404, logs.getJSONObject(399).getInt("n"))
  }
}
