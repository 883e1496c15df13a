/*
 * Drives BackgroundLocationModule's bridge methods the way JavaScript calls them, under
 * Robolectric, and checks what each method resolves or rejects. Before each test, location
 * permission is granted and the app is launched. Each test then sets up the device's side through
 * Robolectric shadows, before or after the module call: fixes, Wi-Fi connection info, scan
 * results, the scan-finished broadcast and network callbacks. A fresh TestPromise is handed to
 * each module call. Tests read value or code directly when the answer is immediate, and use await
 * when the answer waits on a later device event. The shared allowed JSON feeds the Wi-Fi status,
 * scan and connect tests.
 */
package com.misano

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/** BackgroundLocationModule, called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundLocationModuleTest {
  /**
   * A getter, so the module is looked up on each use. A plain property initialiser would run when
   * JUnit constructs the test, before setUp has launched the app.
   */
  private val module get() = module<BackgroundLocationModule>()
  /**
   * Also a getter, so the WifiManager is fetched from the application at each use.
   */
  private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
  /**
   * Five entries. Only Office carries zone and placeName. NoPass has a password of one space, and
   * the last entry has no ssid. The status test expects allowedCount 3, so just Office, Office-24G
   * and Lab are usable.
   */
  private val allowed = """{"networks":[{"ssid":"Office","password":"pw-1","zone":"A","placeName":"HQ"},
    {"ssid":"Office-24G","password":"pw-2"},{"ssid":"Lab","password":"pw-3"},{"ssid":"NoPass","password":" "},{"password":"x"}]}"""

  @Before
  fun setUp() {
    // Permission is granted before launch, so the app starts each test with location allowed.
    grantLocation()
    launchApp()
  }

  /**
   * Builds a WifiInfo with the given SSID and installs it as the shadow WifiManager's current
   * connection, which is what the module reads as the connected network.
   */
  private fun connectTo(ssid: String) =
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })

  /**
   * The block passes the new promise to a module method. The promise is returned so the test can
   * read value or code, or await it.
   */
  private fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block)

  @Test
  fun setConfigStoresCredentialsForNativeCallersAndTheWorkerAndStartsTheWorker() {
    // Test WorkManager must be initialised before setConfig, because setConfig enqueues the
    // worker's unique work and the assertions below query it.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    module.setConfig("http://localhost:1", "token-ali")
    // The same base URL and token must land in two stores: the native prefs and the worker's own
    // preferences file.
    assertEquals("http://localhost:1", AttendanceNativePrefs.getBaseUrl(app))
    assertEquals("token-ali", AttendanceNativePrefs.getToken(app))
    val workerPrefs = app.getSharedPreferences(MissionTrackingScheduleWorker.PREFS_NAME, Context.MODE_PRIVATE)
    assertEquals("token-ali", workerPrefs.getString(MissionTrackingScheduleWorker.KEY_TOKEN, null))
    assertEquals("http://localhost:1", workerPrefs.getString(MissionTrackingScheduleWorker.KEY_BASE_URL, null))
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MissionTrackingScheduleWorker.WORK_NAME).get()
    // Exactly one unique-work entry exists, and it is not finished, so the worker is enqueued or
    // running.
    assertEquals(1, work.size)
    assertFalse(work[0].state.isFinished)
    // Drains anything setConfig posted to the main looper before the test ends.
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun currentLocationResolvesTheDevicesFix() {
    setDeviceLocation(35.7, 51.4)
    // The fix is set before the call. await covers an answer that arrives through a location
    // callback rather than at once.
    val p = call { module.getCurrentLocation(5000.0, it) }.await()
    val map = p.value as ReadableMap
    assertEquals(35.7, map.getDouble("latitude"), 1e-9)
    assertEquals(51.4, map.getDouble("longitude"), 1e-9)
    assertFalse(map.getBoolean("mocked"))
  }

  @Test
  fun noLocationRejectsAfterTheTimeout() {
    // No fix is set in this test, so only the 3000 ms timeout can settle the promise.
    val p = call { module.getCurrentLocation(3000.0, it) }
    // At 2999 ms the promise is still pending. One more millisecond rejects it, so the timeout is
    // counted from the call and fires at exactly 3000 ms.
    ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS)
    assertFalse(p.isSettled)
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    assertEquals("LOCATION_TIMEOUT", p.await().code)
  }

  @Test
  fun fixOrTimeoutSettlesOnceWhicheverComesFirst() {
    // Fix first: the timeout later does nothing.
    val first = call { module.getCurrentLocation(3000.0, it) }
    setDeviceLocation(35.7, 51.4)
    // Five seconds passes the 3 s timeout after the fix has resolved the promise. settledCount 1
    // shows the timer no longer settles it.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    assertTrue(first.resolved)
    assertEquals(1, first.settledCount)

    // Timeout first, with only an old fix known: the old fix answers, a late one is not sent twice.
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    // A fix 60 s old is fed straight to LocationManager before the call, so it is known but not
    // fresh.
    shadowOf(lm).simulateLocation(android.location.Location("gps").apply { latitude = 1.0; longitude = 2.0; time = System.currentTimeMillis() - 60_000 })
    val second = call { module.getCurrentLocation(3000.0, it) }
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    // After the 3 s timeout the promise resolves with that old fix (latitude 1.0) instead of
    // rejecting with LOCATION_TIMEOUT.
    assertEquals(1.0, (second.value as ReadableMap).getDouble("latitude"), 1e-9)
    setDeviceLocation(35.8, 51.5)
    // The later fresh fix does not settle the promise a second time.
    assertEquals(1, second.settledCount)
  }

  @Test
  fun pendingLogsReachJsOldestFirstAndClear() {
    // Logs are stored newest first: 08:10 and then 08:00.
    for (t in listOf("2026-12-17T08:10:00.000Z", "2026-12-17T08:00:00.000Z")) {
      AttendanceNativePrefs.addPendingLog(app, JSONObject().put("timestamp", t))
    }
    val logs = JSONArray(call { module.getPendingLogs(it) }.value as String)
    // 08:00 comes back first, so getPendingLogs orders by timestamp, not by insertion. The result
    // is a JSON string, not a bridge array.
    assertEquals("2026-12-17T08:00:00.000Z", logs.getJSONObject(0).getString("timestamp"))
    module.clearPendingLogs()
    // After clearPendingLogs the string is an empty JSON array.
    assertEquals("[]", call { module.getPendingLogs(it) }.value)
  }

  @Test
  fun wifiStatusMatchesTheConnectedSsidAgainstUsableAllowedEntries() {
    connectTo("Office")
    val status = call { module.getWifiStatus(allowed, it) }.value as ReadableMap
    assertEquals("Office", status.getString("connectedSsid"))
    assertTrue(status.getBoolean("connectedToCompanyWifi"))
    // Entries without an ssid or a password do not count.
    assertEquals(3, status.getInt("allowedCount"))
    connectTo("Guest")
    // Guest is not an allowed SSID, so the status is false rather than a rejection.
    assertFalse((call { module.getWifiStatus(allowed, it) }.value as ReadableMap).getBoolean("connectedToCompanyWifi"))
    // Malformed JSON in the allowed list rejects with code WIFI_STATUS.
    assertEquals("WIFI_STATUS", call { module.getWifiStatus("{not json", it) }.code)
  }

  @Test
  fun scanReportsAllowedNetworksWithTheirStrongestBssid() {
    // Office is seen twice, at -70 and -50 dBm, with dash-separated uppercase BSSIDs. Guest is
    // strong at -30 but is not allowed. Lab is at -60.
    shadowOf(wifi).setScanResults(listOf(
      ShadowScanResult.newInstance("Office", "AA-BB-CC-00-00-01", "", -70, 2412),
      ShadowScanResult.newInstance("Guest", "aa:bb:cc:00:00:09", "", -30, 2412),
      ShadowScanResult.newInstance("Office", "AA-BB-CC-00-00-02", "", -50, 2412),
      ShadowScanResult.newInstance("Lab", "aa:bb:cc:00:00:03", "", -60, 2412),
    ))
    // The call only starts a scan, and the promise stays pending until the results broadcast
    // below.
    val p = call { module.scanVisibleCompanyNetworks(allowed, it) }
    app.sendBroadcast(android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) // the device's scan ends
    val rows = p.await().value as ReadableArray
    // Guest is dropped and the two Office rows merge, leaving two rows.
    assertEquals(2, rows.size())
    assertEquals("Office", rows.getMap(0).getString("ssid"))
    // The -50 dBm Office BSSID wins over the -70 one. It comes back lowercase and colon-separated,
    // though it was scanned as AA-BB-CC-00-00-02.
    assertEquals("aa:bb:cc:00:00:02", rows.getMap(0).getString("bssid"))
    // placeName is copied from the matching allowed entry.
    assertEquals("HQ", rows.getMap(0).getString("placeName"))
    assertEquals("Lab", rows.getMap(1).getString("ssid"))
  }

  @Test
  fun connectToNetworkWhenAlreadyThereAndThroughTheNetworkRequest() {
    // The connected SSID is lowercase while the request below asks for Office. already_connected
    // shows the comparison ignores case.
    connectTo("office")
    val already = call { module.connectToNetwork("Office", "pw-1", null, null, it) }.value as ReadableMap
    assertEquals("already_connected", already.getString("connectMethod"))
    assertTrue(already.getBoolean("alreadyConnected"))

    connectTo("Guest")
    // The BSSID is passed in dash form, and the allowed list is given so the module can look up
    // the entry.
    val p = call { module.connectToNetwork("Lab", "pw-3", "AA-BB-CC-00-00-03", allowed, it) }
    // Resolves only once the device's part is played: Lab connects and the registered callback
    // gets onAvailable.
    answerNetworkRequest("Lab")
    val map = p.await().value as ReadableMap
    assertEquals("specifier_1", map.getString("connectMethod"))
    assertFalse(map.getBoolean("alreadyConnected"))
    // The request stays registered: the platform keeps the specifier connection only while it does.
    assertEquals(1, shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.size)
  }

  @Test
  fun connectBestTriesVisible24GhzNetworksFirst() {
    shadowOf(wifi).setScanResults(listOf(
      ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:01", "", -40, 5180),
      ShadowScanResult.newInstance("Office-24G", "aa:bb:cc:00:00:02", "", -60, 2412),
    ))
    val p = call { module.connectBestFromAllowed(allowed, it) }
    app.sendBroadcast(android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    // Runs work posted after the scan broadcast, so the network request is registered before
    // answerNetworkRequest looks for its callback.
    ShadowLooper.idleMainLooper()
    answerNetworkRequest("Office-24G")
    // Office is stronger at -40 dBm but on 5180 MHz. Office-24G, at -60 dBm on 2412 MHz, is the
    // one requested and returned.
    assertEquals("Office-24G", (p.await().value as ReadableMap).getString("ssid"))
  }

  /** The device's part: the requested network comes up and Wi-Fi reports it. */
  private fun answerNetworkRequest(ssid: String) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // single() fails unless exactly one network callback is registered, so this also checks that
    // only one request is pending.
    val callback = shadowOf(cm).networkCallbacks.single()
    // The connection info is switched before onAvailable, so a module that checks the connected
    // SSID in the callback sees the requested network.
    connectTo(ssid)
    callback.onAvailable(ShadowNetwork.newInstance(7))
  }
}
