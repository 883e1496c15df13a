package com.misano

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * JS side of native tracking: credentials and language for the native parts, the face session, a
 * one-off location, the pending logs that BackgroundLocationService stores, and WifiConnectHelper.
 */
class BackgroundLocationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    reactContextRef = reactContext
  }

  override fun getName(): String = "BackgroundLocationModule"

  override fun invalidate() {
    if (reactContextRef === reactApplicationContext) reactContextRef = null
    super.invalidate()
  }

  /** Credentials for the native callers and for the mission worker, which is started by a token. */
  @ReactMethod
  fun setConfig(baseUrl: String?, token: String?) {
    val ctx = reactApplicationContext
    AttendanceNativePrefs.setConfig(ctx, baseUrl, token)
    ctx.getSharedPreferences(MissionTrackingScheduleWorker.PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString(MissionTrackingScheduleWorker.KEY_BASE_URL, baseUrl.orEmpty())
      .putString(MissionTrackingScheduleWorker.KEY_TOKEN, token.orEmpty())
      .apply()
    if (!token.isNullOrBlank()) MissionTrackingScheduleWorker.enqueue(ctx)
  }

  @ReactMethod
  fun setAppLanguage(language: String?) = AttendanceNativePrefs.setAppLanguage(reactApplicationContext, language)

  @ReactMethod
  fun setFaceVerifiedUntil(untilMs: Double) =
    AttendanceNativePrefs.setFaceVerifiedUntil(reactApplicationContext, untilMs.toLong())

  /** The stored logs as a JSON array string, oldest first. */
  @ReactMethod
  fun getPendingLogs(promise: Promise) {
    val logs = AttendanceNativePrefs.getPendingLogs(reactApplicationContext)
    val ordered = (0 until logs.length()).map { logs.get(it) }.sortedWith(PendingLogTimestampComparator())
    promise.resolve(JSONArray(ordered).toString())
  }

  @ReactMethod
  fun clearPendingLogs() = AttendanceNativePrefs.clearPendingLogs(reactApplicationContext)

  /** Resolves the first fix, or after [timeoutMs] the last known one; rejects when there is none. */
  @ReactMethod
  fun getCurrentLocation(timeoutMs: Double, promise: Promise) {
    val client = LocationServices.getFusedLocationProviderClient(reactApplicationContext)
    val source = CancellationTokenSource()
    val settled = AtomicBoolean(false)
    val timeout = timeoutMs.toLong()
    val onTimeout = LocationTimeoutRunnable(source, client, settled, promise, this, timeout)
    mainHandler.postDelayed(onTimeout, timeout)
    try {
      client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, source.token)
        .addOnSuccessListener { location ->
          // No fix yet: the timeout falls back to the last location.
          if (location == null || !settled.compareAndSet(false, true)) return@addOnSuccessListener
          mainHandler.removeCallbacks(onTimeout)
          promise.resolve(locationMap(location))
        }
        .addOnFailureListener { e ->
          if (!settled.compareAndSet(false, true)) return@addOnFailureListener
          mainHandler.removeCallbacks(onTimeout)
          promise.reject("LOCATION_ERROR", e.message, e)
        }
    } catch (e: SecurityException) {
      if (settled.compareAndSet(false, true)) {
        mainHandler.removeCallbacks(onTimeout)
        promise.reject("LOCATION_PERMISSION", e.message, e)
      }
    }
  }

  fun locationMap(location: Location): WritableMap =
    Arguments.createMap().apply {
      putDouble("latitude", location.latitude)
      putDouble("longitude", location.longitude)
      putDouble("accuracy", location.accuracy.toDouble())
      putDouble("timestamp", location.time.toDouble())
      putBoolean("mocked", LocationMockCompat.isMock(location))
    }

  @ReactMethod
  fun getConnectReadiness(allowedJson: String?, promise: Promise) =
    WifiConnectHelper.getConnectReadiness(reactApplicationContext, allowedJson, promise)

  @ReactMethod
  fun getWifiStatus(allowedJson: String?, promise: Promise) =
    WifiConnectHelper.getWifiStatus(reactApplicationContext, allowedJson, promise)

  @ReactMethod
  fun scanVisibleCompanyNetworks(allowedJson: String, promise: Promise) =
    WifiConnectHelper.scanVisibleCompanyNetworks(reactApplicationContext, allowedJson, promise)

  @ReactMethod
  fun registerSuggestions(allowedJson: String, promise: Promise) =
    WifiConnectHelper.registerSuggestions(reactApplicationContext, allowedJson, promise)

  @ReactMethod
  fun openWifiSettings(promise: Promise) = WifiConnectHelper.openWifiSettings(reactApplicationContext, promise)

  @ReactMethod
  fun connectBestFromAllowed(allowedJson: String, promise: Promise) =
    WifiConnectHelper.connectBestFromAllowed(reactApplicationContext, allowedJson, promise)

  @ReactMethod
  fun connectToNetwork(ssid: String, password: String, bssid: String?, allowedJson: String?, promise: Promise) =
    WifiConnectHelper.connectToNetwork(reactApplicationContext, ssid, password, bssid, allowedJson, promise)

  companion object {
    /** The live module's context, for receivers that emit to JS; null once it is invalidated. */
    @Volatile var reactContextRef: ReactApplicationContext? = null

    /** The timeout came first: stop waiting and answer with the last location, if any. */
    fun onLocationTimeout(
      source: CancellationTokenSource,
      client: FusedLocationProviderClient,
      timeoutFlag: AtomicBoolean,
      promise: Promise,
      module: BackgroundLocationModule,
      timeout: Long,
    ) {
      if (!timeoutFlag.compareAndSet(false, true)) return
      source.cancel()
      client.lastLocation
        .addOnSuccessListener { location ->
          if (location != null) promise.resolve(module.locationMap(location))
          else promise.reject("LOCATION_TIMEOUT", "No location within $timeout ms")
        }
        .addOnFailureListener { e -> promise.reject("LOCATION_TIMEOUT", "No location within $timeout ms: ${e.message}", e) }
    }
  }
}
