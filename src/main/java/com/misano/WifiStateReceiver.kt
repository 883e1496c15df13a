package com.misano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

/**
 * Native receiver for WiFi connectivity changes.
 * Emits RN event and, while foreground tracking service is running, asks service
 * to fetch a location immediately.
 */
class WifiStateReceiver : BroadcastReceiver() {

  companion object {
    const val EVENT_WIFI_STATE_CHANGED = "WifiStateChanged"

    private const val PREFS = "oxin_wifi_state_receiver"
    private const val KEY_LAST_FETCH_AT = "last_fetch_at"
    private const val KEY_LAST_SSID = "last_ssid"
    private const val KEY_LAST_BSSID = "last_bssid"

    // Prevent unnecessary repeated fetches for follow-on WiFi broadcasts.
    private const val MIN_FETCH_GAP_MS = 3 * 60_000L
    // Extra guard for the same SSID reported multiple times in a short window.
    private const val SAME_SSID_FETCH_GAP_MS = 10 * 60_000L

    @Volatile private var lastFetchAtMsMemory: Long = 0L
    private val FETCH_LOCK = Any()
  }

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent == null) return
    val action = intent.action ?: return
    if (
      action != WifiManager.NETWORK_STATE_CHANGED_ACTION &&
      action != ConnectivityManager.CONNECTIVITY_ACTION &&
      action != "android.net.conn.CONNECTIVITY_CHANGE"
    ) {
      return
    }

    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    if (wifiManager == null) return

    val wifiInfo: WifiInfo? = wifiManager.connectionInfo
    val ssidRaw = wifiInfo?.ssid?.trim('"')?.trim()
    // This placeholder counts as no SSID, so the event reports connected as false.
    val ssid = if (ssidRaw == "<unknown ssid>") null else ssidRaw
    val bssid = wifiInfo?.bssid
    val isConnected = !ssid.isNullOrBlank()

    val reactContext = BackgroundLocationModule.reactContextRef
    // The event is sent before the tracking check, so the JS side hears of WiFi changes even when
    // tracking is off.
    if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
      try {
        val map = Arguments.createMap().apply {
          putBoolean("connected", isConnected)
          putString("ssid", ssid)
          putString("bssid", bssid)
        }
        reactContext
          .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit(EVENT_WIFI_STATE_CHANGED, map)
      } catch (_: Exception) {
        // Best-effort emit; errors are ignored.
      }
    }

    // Skip if tracking is not active at all.
    val trackingEnabled = AttendanceNativePrefs.getTrackingEnabled(context)
    if (!trackingEnabled) return

    // Same-process dedupe: WiFi broadcasts often come in bursts.
    val now = System.currentTimeMillis()
    // The memory timestamp is claimed here even if a later check below returns without fetching.
    val shouldFetchForThisEvent = synchronized(FETCH_LOCK) {
      if ((now - lastFetchAtMsMemory) < MIN_FETCH_GAP_MS) {
        false
      } else {
        lastFetchAtMsMemory = now
        true
      }
    }
    if (!shouldFetchForThisEvent) return

    // Process-lifecycle dedupe fallback (persisted): avoid repeated wake-ups across process restarts.
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val lastFetchAt = prefs.getLong(KEY_LAST_FETCH_AT, 0L)
    // A stored 0 means no fetch has been recorded yet, so the gap check does not apply.
    if (lastFetchAt > 0L && (now - lastFetchAt) < MIN_FETCH_GAP_MS) return

    val lastSsid = prefs.getString(KEY_LAST_SSID, "") ?: ""
    val currentSsid = ssid.orEmpty().lowercase(Locale.ROOT)
    // SSIDs are compared case-insensitively, and an empty SSID never matches. Example: after a
    // fetch on "Office", the same SSID at 5 minutes is skipped, while a different SSID at 5
    // minutes fetches.
    val sameSsidAsLastFetch = currentSsid.isNotEmpty() && currentSsid == lastSsid
    if (
      sameSsidAsLastFetch &&
      lastFetchAt > 0L &&
      (now - lastFetchAt) < SAME_SSID_FETCH_GAP_MS
    ) {
      return
    }

    // The fetch is recorded even when the service is not running and no fetch is sent.
    prefs.edit()
      .putLong(KEY_LAST_FETCH_AT, now)
      .putString(KEY_LAST_SSID, currentSsid)
      .putString(KEY_LAST_BSSID, bssid.orEmpty())
      .commit()

    // Fire-and-forget immediate fetch only when FG service is alive.
    if (BackgroundLocationService.isForegroundRunning()) {
      val fetchIntent = Intent(context, BackgroundLocationService::class.java).apply {
        this.action = "com.misano.background_location.FETCH_NOW"
      }
      try {
        context.startService(fetchIntent)
      } catch (_: Exception) {
        // Best-effort only.
      }
    }
  }
}
