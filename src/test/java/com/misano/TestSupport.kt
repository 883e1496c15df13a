package com.misano

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

val app: Application get() = RuntimeEnvironment.getApplication()

/** Launches MainActivity as the device would; the host then creates the native modules. */
fun launchApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun reactContext(): ReactApplicationContext = (app as MainApplication).reactHost.currentReactContext

inline fun <reified T : NativeModule> module(): T = reactContext().getNativeModule(T::class.java)!!

/** Events the app emitted to JS, by name. */
fun emitted(name: String): List<Any?> = reactContext().emittedEvents.filter { it.first == name }.map { it.second }

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

/** The device's part: a GPS fix at this place, now. */
fun setDeviceLocation(lat: Double, lng: Double) {
  val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  shadowOf(lm).simulateLocation(
    Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      accuracy = 8f
      time = System.currentTimeMillis()
    },
  )
  ShadowLooper.idleMainLooper()
}

/** A working schedule that is on now (every day, all day), with tracking on and a token stored. */
fun storeAllDaySchedule(context: Context = app) {
  AttendanceNativePrefs.setConfig(context, "http://localhost:1", "token-ali")
  AttendanceNativePrefs.setTrackingEnabled(context, true)
  AttendanceNativePrefs.setTrackingConfig(context, 15, false, 0, 1440, "1,2,3,4,5,6,7")
}

/** Runs the main looper until [condition] holds: for answers that come from other threads. */
fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
    ShadowLooper.idleMainLooper()
    Thread.sleep(20)
  }
}

/**
 * What a new process starts with: the in-memory debounce, call and service flags of earlier tests
 * go, and so do FileProvider's roots (the data folders of an earlier test's app).
 */
fun resetProcessState() {
  (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
  for ((owner, field, value) in listOf(
    Triple(GeofenceReceiver::class.java, "lastFetchAtMsMemory", 0L),
    Triple(WifiStateReceiver::class.java, "lastFetchAtMsMemory", 0L),
    Triple(BackgroundLocationService::class.java, "foregroundRunning", false),
    Triple(LaunchCallModule::class.java, "lastReturnedCallId", null),
  )) {
    owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
  }
}

/** The tracking service, started and in the foreground, with the start intents drained. */
fun startTrackingService() {
  grantLocation()
  storeAllDaySchedule()
  org.robolectric.Robolectric.buildService(BackgroundLocationService::class.java,
    android.content.Intent(BackgroundLocationService.ACTION_START)).create().startCommand(0, 1)
  startedServices()
}

/** The services started since the last call, oldest first; reading them drains them. */
fun startedServices(): List<android.content.Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

fun startedServiceActions(): List<String?> = startedServices().map { it.action }

/** The next alarm set on the device, if any. */
fun nextAlarm(): org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm? =
  shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).peekNextScheduledAlarm()
