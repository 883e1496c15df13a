/*
 * Adds geofences through GeofenceModule, built from ReadableMaps as JS would build them, and reads
 * back the transition events GeofenceReceiver emits to JS. setDeviceLocation moves the device.
 * transitions renders each emitted event as placeId:transition, so a test can compare the whole
 * sequence. Offsets rest on 0.001 degrees of latitude being about 111 m: 0.01 is about 1.1 km out
 * and 0.0005 about 55 m in. The last tests check whether the receiver asks the tracking service
 * for a fix, depending on whether it runs, and that it ignores intents it cannot read.
 */
package com.misano

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.location.Geofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Geofences from JS, transitions back to JS and to the service. */
@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
  // 0.001 degrees of latitude is about 111 m.
  private val officeLat = 35.7000
  private val officeLng = 51.4000

  @Before
  fun setUp() {
    grantLocation()
    launchApp()
  }

  /**
   * A null id leaves the key out, as a JS place without an id would.
   */
  private fun place(id: String?, lat: Double, lng: Double, radius: Double) =
    Arguments.createMap().apply {
      if (id != null) putString("id", id)
      putDouble("lat", lat)
      putDouble("lng", lng)
      putDouble("radiusMeters", radius)
    }

  private fun transitions() = emitted(GeofenceReceiver.EVENT_GEOFENCE_TRANSITION).map {
    (it as ReadableMap).getString("placeId") + ":" + it.getString("transition")
  }

  /**
   * Waits for the promise, so geofences are registered before the test moves the device.
   */
  private fun add(vararg places: ReadableMap): TestPromise {
    val promise = TestPromise()
    module<GeofenceModule>().addGeofences(Arguments.createArray().apply { places.forEach { pushMap(it) } }, promise)
    return promise.await()
  }

  @Test
  fun enterAndExitReachJsUntilRemoved() {
    setDeviceLocation(officeLat + 0.01, officeLng)
    // The second place has no id and is skipped. Only office events are ever seen.
    assertTrue(add(place("office", officeLat, officeLng, 200.0), place(null, 0.0, 0.0, 100.0)).resolved)
    // Registered while outside: the initial trigger says so.
    assertEquals(listOf("office:exit"), transitions())

    setDeviceLocation(officeLat + 0.0005, officeLng)
    setDeviceLocation(officeLat + 0.01, officeLng)
    assertEquals(listOf("office:exit", "office:enter", "office:exit"), transitions())

    val removed = TestPromise()
    module<GeofenceModule>().removeGeofences(Arguments.createArray().apply { pushString("office") }, removed)
    assertTrue(removed.await().resolved)
    setDeviceLocation(officeLat, officeLng)
    // After removal, moving to the centre adds no event, and the count stays at 3.
    assertEquals(3, transitions().size)
  }

  @Test
  fun radiusIsClampedTo50To5000Metres() {
    // The test sits 0.0004 degrees north, about 44 m.
    setDeviceLocation(officeLat + 0.0004, officeLng) // about 44 m north
    add(place("small", officeLat, officeLng, 20.0), place("large", officeLat + 0.054, officeLng, 8000.0)) // large: 6 km away
    // A radius of 20 is raised to 50 m, so 44 m counts as inside. A radius of 8000 is cut to 5000
    // m, so about 6 km counts as outside, where 8000 m would have reported enter.
    assertEquals(listOf("small:enter", "large:exit"), transitions())
  }

  @Test
  fun placesWithoutIdAreSkippedAndNoneLeftStillResolves() {
    // With every place skipped, nothing is registered, yet the promise still resolves.
    assertTrue(add(place(null, officeLat, officeLng, 100.0)).resolved)
    setDeviceLocation(officeLat, officeLng)
    assertEquals(emptyList<String>(), transitions())
  }

  @Test
  fun receiverAsksTheRunningServiceForOneFixPerThreeMinutes() {
    resetProcessState()
    setDeviceLocation(officeLat, officeLng)
    startTrackingService()
    add(place("office", officeLat, officeLng, 200.0))
    setDeviceLocation(officeLat + 0.01, officeLng)
    setDeviceLocation(officeLat, officeLng)
    // Three transitions happen with no time advanced.
    assertEquals(listOf("office:enter", "office:exit", "office:enter"), transitions())
    // Only one FETCH_NOW is sent, since all three fall within the same three minutes.
    assertEquals(listOf(BackgroundLocationService.ACTION_FETCH_NOW), startedServiceActions())
  }

  @Test
  fun receiverSendsNoFetchWhileTheServiceIsNotRunning() {
    resetProcessState()
    storeAllDaySchedule()
    setDeviceLocation(officeLat, officeLng)
    add(place("office", officeLat, officeLng, 200.0))
    // The transition still reaches JS when no service is running.
    assertEquals(listOf("office:enter"), transitions())
    // No service start of any kind is sent.
    assertEquals(emptyList<String>(), startedServiceActions())
  }

  @Test
  fun receiverIgnoresIntentsWithoutAnEvent() {
    // The intent carries only a transition extra and no geofencing event data, and the next intent
    // carries nothing at all.
    GeofenceReceiver().onReceive(app, Intent("com.misano.GEOFENCE_TRANSITION").putExtra(
      "com.google.android.gms.location.GEOFENCE_TRANSITION", Geofence.GEOFENCE_TRANSITION_ENTER + 3))
    GeofenceReceiver().onReceive(app, Intent("com.misano.GEOFENCE_TRANSITION"))
    assertEquals(emptyList<String>(), transitions())
    // Neither intent emits an event or starts the service.
    assertNull(shadowOf(app).nextStartedService)
  }
}
