/*
 * Bridges Wi‑Fi operations for a React Native app: checking readiness, scanning for allowed
 * networks, registering network suggestions and connecting to a target network. Callers pass an
 * allowed list as JSON of the form {"networks":[{"ssid","password",...}]}; parseNetworksJson turns
 * it into JSONObjects that the scan, suggestion and connect paths share. Connecting runs a chain
 * of callbacks on the main looper: network specifier requests, legacy WifiConfiguration enabling
 * and suggestion-driven switches, each confirmed by polling the system SSID. If every attempt
 * fails, it opens system panels or Wi‑Fi settings. Each public method settles its Promise once,
 * through the `finished` guards and the callback chain.
 */
package com.misano

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every call creates its own Handler, receiver or network callback, so
 * concurrent calls share no mutable state.
 */
object WifiConnectHelper {
  /**
   * How long runWifiScan waits for the scan broadcast before reading whatever results the system
   * already holds.
   */
  private const val SCAN_TIMEOUT_MS = 10_000L
  /**
   * Priorities applied on Android 11+: the target SSID gets 100 and every other suggestion gets 1,
   * so the target ranks above the rest.
   */
  private const val SUGGESTION_TARGET_PRIORITY = 100
  private const val SUGGESTION_OTHER_PRIORITY = 1

  /**
   * Strips whitespace and surrounding double quotes, so "\"Office\"" and " Office " both become
   * "Office"; null becomes the empty string.
   */
  private fun normalizeSsid(raw: String?): String =
    raw?.trim()?.trim('"')?.trim().orEmpty()

  /**
   * Lowercases and turns dashes into colons, so "AA-BB-CC-00-11-22" becomes "aa:bb:cc:00:11:22"
   * and compares equal to scan BSSIDs.
   */
  private fun normalizeMac(raw: String?): String =
    raw?.trim()?.lowercase()?.replace('-', ':').orEmpty()

  /**
   * Case-insensitive match anywhere in the name: "Office-2.4" and "lab_24g" match, "Lab5G" does
   * not; orderCandidates uses it to put matching names first.
   */
  private fun is24G(ssid: String): Boolean =
    Regex("24G|24g|2\\.4|HR", RegexOption.IGNORE_CASE).containsMatchIn(ssid)

  /**
   * On Android 13+ either NEARBY_WIFI_DEVICES or fine location is enough; on older versions only
   * fine location counts.
   */
  private fun hasScanPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.NEARBY_WIFI_DEVICES,
        ) == PackageManager.PERMISSION_GRANTED
      ) {
        return true
      }
    }
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * A missing LocationManager counts as enabled. Before Android 9 the GPS or network provider
   * being on is treated as location on.
   */
  private fun isLocationEnabled(context: Context): Boolean {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      lm.isLocationEnabled
    } else {
      @Suppress("DEPRECATION")
      lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
  }

  /**
   * Returns "" when not connected or when the platform reports its "<unknown ssid>" placeholder,
   * so callers can test isEmpty().
   */
  fun currentSsid(wifiManager: WifiManager?): String {
    val raw = normalizeSsid(wifiManager?.connectionInfo?.ssid)
    if (raw.isBlank() || raw.equals("<unknown ssid>", ignoreCase = true)) return ""
    return raw
  }

  /**
   * A missing "networks" key yields an empty list, but malformed JSON throws JSONException, which
   * every caller turns into a Promise rejection. Entries without both a non-blank ssid and
   * password are dropped.
   */
  private fun parseNetworksJson(json: String): List<JSONObject> {
    val root = JSONObject(json)
    val arr = root.optJSONArray("networks") ?: JSONArray()
    val list = ArrayList<JSONObject>()
    for (i in 0 until arr.length()) {
      val obj = arr.optJSONObject(i) ?: continue
      val s = obj.optString("ssid", "").trim()
      val p = obj.optString("password", "").trim()
      if (s.isEmpty() || p.isEmpty()) continue
      list.add(obj)
    }
    return list
  }

  /**
   * take(max) runs before entries are skipped, so an invalid entry still uses one of the max
   * slots. Priorities are set only on Android 11+ and only when a target SSID is given.
   */
  private fun buildSuggestions(
    items: List<JSONObject>,
    max: Int = 14,
    targetSsid: String? = null,
  ): List<WifiNetworkSuggestion> =
    items.take(max).mapNotNull { obj ->
      val ssid = obj.optString("ssid", "").trim()
      val pass = obj.optString("password", "").trim()
      if (ssid.isEmpty() || pass.isEmpty()) return@mapNotNull null

      WifiNetworkSuggestion.Builder()
        .setSsid(ssid)
        .setWpa2Passphrase(pass)
        .setIsAppInteractionRequired(false)
        .apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !targetSsid.isNullOrBlank()) {
            val priority = if (ssid.equals(targetSsid, ignoreCase = true)) {
              SUGGESTION_TARGET_PRIORITY
            } else {
              SUGGESTION_OTHER_PRIORITY
            }
            setPriority(priority)
          }
        }
        .build()
    }

  /**
   * Base result map for connect outcomes; the panel and settings callbacks flip openedAddPanel or
   * openedWifiSettings afterwards. ssid may be null, and connectMethod is left out when blank.
   */
  private fun successMap(
    targetSsid: String?,
    alreadyConnected: Boolean,
    connectMethod: String? = null,
  ): WritableMap =
    Arguments.createMap().apply {
      putBoolean("alreadyConnected", alreadyConnected)
      putString("ssid", targetSsid)
      putBoolean("openedAddPanel", false)
      putBoolean("openedWifiSettings", false)
      if (!connectMethod.isNullOrBlank()) putString("connectMethod", connectMethod)
    }

  /**
   * Builds a one-network entry in the same shape parseNetworksJson returns, so it can go through
   * buildSuggestions.
   */
  private fun targetItem(ssid: String, password: String): JSONObject =
    JSONObject().apply {
      put("ssid", ssid.trim())
      put("password", password.trim())
    }

  /**
   * Returns every allowed network once, in order of preference: visible names that match is24G,
   * then other visible names, then allowed matches of is24G, then the rest. Example: visible
   * [Lab5, Lab-2.4], allowed [Lab5, Lab-2.4, Far24G] gives [Lab-2.4, Lab5, Far24G].
   */
  private fun orderCandidates(
    allowed: List<JSONObject>,
    visible: WritableArray,
  ): List<JSONObject> {
    // The visible array comes from buildScanResults, so it is already strongest-signal first, and
    // that order carries into the result.
    val visibleNames = (0 until visible.size()).mapNotNull { visible.getMap(it)?.getString("ssid")?.trim() }
      .filter { it.isNotEmpty() }
    // With duplicate SSIDs in the allowed list, the later entry wins here.
    val allowedBySsid = allowed.associateBy { it.optString("ssid", "").trim() }
    val ordered = ArrayList<JSONObject>()
    val seen = mutableSetOf<String>()

    // `seen` records names before the allowed lookup, so a visible name that isn't allowed is
    // skipped for good, and each allowed SSID is added only once.
    fun addSsid(ssid: String) {
      if (ssid.isEmpty() || !seen.add(ssid)) return
      allowedBySsid[ssid]?.let { ordered.add(it) }
    }

    visibleNames.filter(::is24G).forEach(::addSsid)
    visibleNames.forEach(::addSsid)
    allowed.filter { is24G(it.optString("ssid", "").trim()) }.forEach { addSsid(it.optString("ssid", "").trim()) }
    allowed.forEach { addSsid(it.optString("ssid", "").trim()) }

    return ordered
  }

  /**
   * Rows are strongest first, so the BSSID returned is the strongest access point for that SSID;
   * returns "" when the SSID was not seen.
   */
  private fun visibleBssidForSsid(visible: WritableArray, ssid: String): String {
    for (i in 0 until visible.size()) {
      val row = visible.getMap(i) ?: continue
      if (row.getString("ssid")?.trim() == ssid) {
        return normalizeMac(row.getString("bssid"))
      }
    }
    return ""
  }

  /**
   * Turns the system's cached scan results into bridge rows for allowed SSIDs only, adding zone
   * and placeName from the matching allowed entry.
   */
  fun buildScanResults(wifiManager: WifiManager, allowed: List<JSONObject>): WritableArray {
    val allowedBySsid = allowed.associateBy { it.optString("ssid", "").trim() }
    val raw = wifiManager.scanResults.orEmpty()
    val seen = mutableSetOf<String>()
    val out = Arguments.createArray()
    // Sorting by level first means that, when one SSID has several access points, the strongest
    // one's level and BSSID are kept.
    for (r in raw.sortedByDescending { it.level }) {
      val ssid = normalizeSsid(r.SSID)
      if (ssid.isEmpty() || !allowedBySsid.containsKey(ssid)) continue
      // Later, weaker entries for an SSID already emitted are skipped.
      if (!seen.add(ssid)) continue
      val net = allowedBySsid[ssid]!!
      out.pushMap(
        Arguments.createMap().apply {
          putString("ssid", ssid)
          putInt("level", r.level)
          putString("zone", net.optString("zone", ""))
          putString("placeName", net.optString("placeName", ""))
          putString("bssid", normalizeMac(r.BSSID))
        },
      )
    }
    return out
  }

  /**
   * Calls onDone once with the filtered scan results, or with a failure for a missing WifiManager
   * or missing permission.
   */
  private fun runWifiScan(
    context: Context,
    allowed: List<JSONObject>,
    onDone: (Result<WritableArray>) -> Unit,
  ) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      ?: return onDone(Result.failure(IllegalStateException("WifiManager unavailable")))

    // An empty allowed list resolves to an empty array with no scan, since nothing could match.
    if (allowed.isEmpty()) {
      onDone(Result.success(Arguments.createArray()))
      return
    }

    // The failure message is the same code connectBestFromAllowed uses, so JS callers can check
    // one value.
    if (!hasScanPermission(context)) {
      onDone(Result.failure(IllegalStateException("scan_permission_required")))
      return
    }

    if (!wifiManager.isWifiEnabled) {
      @Suppress("DEPRECATION")
      wifiManager.isWifiEnabled = true
    }

    // Shared by the receiver and the timeout. Both run on the main thread, so the first to run
    // claims the result and the other returns early.
    var finished = false
    // A fresh Handler per scan, so removeCallbacksAndMessages(null) in the receiver cancels only
    // this scan's timeout.
    val handler = Handler(context.mainLooper)

    // Results are read from wifiManager.scanResults, not from the intent, so the same builder
    // serves both the broadcast path and the timeout path.
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, intent: Intent) {
        if (finished) return
        finished = true
        try {
          context.unregisterReceiver(this)
        } catch (_: Exception) {
          // ignore
        }
        handler.removeCallbacksAndMessages(null)
        try {
          onDone(Result.success(buildScanResults(wifiManager, allowed)))
        } catch (e: Exception) {
          onDone(Result.failure(e))
        }
      }
    }

    // The receiver is registered before startScan so a fast broadcast is not missed; on Android
    // 13+ it must be declared not exported.
    val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(receiver, filter)
    }

    // After SCAN_TIMEOUT_MS the cached results are used even if no broadcast came, so a throttled
    // or ignored scan still resolves.
    handler.postDelayed({
      if (finished) return@postDelayed
      finished = true
      try {
        context.unregisterReceiver(receiver)
      } catch (_: Exception) {
        // ignore
      }
      try {
        onDone(Result.success(buildScanResults(wifiManager, allowed)))
      } catch (e: Exception) {
        onDone(Result.failure(e))
      }
    }, SCAN_TIMEOUT_MS)

    // The boolean result is ignored; the receiver or the timeout always settles the call.
    @Suppress("DEPRECATION")
    wifiManager.startScan()
  }

  /**
   * Returns 0 below Android 10 without calling the platform, -1 when there is no WifiManager or no
   * valid suggestion, and otherwise the platform's addNetworkSuggestions status code.
   */
  private fun registerSuggestionsInternal(
    context: Context,
    allowed: List<JSONObject>,
    targetSsid: String? = null,
  ): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      ?: return -1
    val suggestions = buildSuggestions(allowed, targetSsid = targetSsid)
    if (suggestions.isEmpty()) return -1
    return wifiManager.addNetworkSuggestions(suggestions)
  }

  /**
   * Never scans; reports the flags a caller should check before connecting. allowedCount counts
   * the parsed entries, duplicates included.
   */
  fun getConnectReadiness(context: Context, allowedJson: String?, promise: Promise) {
    try {
      val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      val allowed = if (!allowedJson.isNullOrBlank()) {
        parseNetworksJson(allowedJson)
      } else {
        emptyList()
      }
      promise.resolve(
        Arguments.createMap().apply {
          putBoolean("wifiEnabled", wifiManager?.isWifiEnabled == true)
          putBoolean("scanPermission", hasScanPermission(context))
          putBoolean("locationEnabled", isLocationEnabled(context))
          putInt("allowedCount", allowed.size)
          val connected = currentSsid(wifiManager)
          putString("connectedSsid", connected.takeIf { it.isNotBlank() })
        },
      )
    } catch (e: Exception) {
      promise.reject("WIFI_READY", e.message, e)
    }
  }

  /**
   * allowedCount here counts distinct SSIDs, so it can be lower than getConnectReadiness's count
   * for the same JSON.
   */
  fun getWifiStatus(context: Context, allowedJson: String?, promise: Promise) {
    try {
      val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      val connected = currentSsid(wifiManager)
      val allowed = if (!allowedJson.isNullOrBlank()) parseNetworksJson(allowedJson) else emptyList()
      // A set of trimmed names; the membership check below is exact and case-sensitive, unlike the
      // connect paths, which ignore case.
      val allowedSsids = allowed.map { it.optString("ssid", "").trim() }.filter { it.isNotEmpty() }.toSet()
      promise.resolve(
        Arguments.createMap().apply {
          putString("connectedSsid", connected.takeIf { it.isNotBlank() })
          // False when not connected, since currentSsid returns "" in that case.
          putBoolean("connectedToCompanyWifi", connected.isNotEmpty() && allowedSsids.contains(connected))
          putInt("allowedCount", allowedSsids.size)
        },
      )
    } catch (e: Exception) {
      promise.reject("WIFI_STATUS", e.message, e)
    }
  }

  /**
   * JSON errors reject synchronously; scan results or scan failures settle the promise later from
   * the main looper.
   */
  fun scanVisibleCompanyNetworks(context: Context, allowedJson: String, promise: Promise) {
    try {
      val allowed = parseNetworksJson(allowedJson)
      runWifiScan(context, allowed) { result ->
        result
          .onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("WIFI_SCAN", it.message, it) }
      }
    } catch (e: Exception) {
      promise.reject("WIFI_SCAN", e.message, e)
    }
  }

  /**
   * success is true only for the platform's success status; the raw status (0, -1 or a platform
   * code) is returned as well.
   */
  fun registerSuggestions(context: Context, allowedJson: String, promise: Promise) {
    try {
      val allowed = parseNetworksJson(allowedJson)
      val status = registerSuggestionsInternal(context, allowed)
      promise.resolve(
        Arguments.createMap().apply {
          putInt("status", status)
          putBoolean("success", status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
        },
      )
    } catch (e: Exception) {
      promise.reject("WIFI_SUGGEST", e.message, e)
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
   */
  fun openWifiSettings(context: Context, promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("WIFI_SETTINGS", e.message, e)
    }
  }

  /**
   * Never fails outward: each outcome reaches onDone as a success map whose connectMethod names
   * the case, and tryAddPanel decides what to do next from openedAddPanel.
   */
  private fun openAddWifiNetworksPanelCallback(
    context: ReactApplicationContext,
    candidates: List<JSONObject>,
    triedSsid: String?,
    onDone: (WritableMap) -> Unit,
  ) {
    // ACTION_WIFI_ADD_NETWORKS exists only on Android 11+.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      onDone(successMap(triedSsid ?: "", false, "panel_unavailable"))
      return
    }
    // At most six candidates go into the panel, with the tried SSID prioritised.
    val list = buildSuggestions(candidates, max = 6, targetSsid = triedSsid)
    if (list.isEmpty()) {
      onDone(successMap(triedSsid ?: "", false, "panel_empty"))
      return
    }
    try {
      val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
        putParcelableArrayListExtra(
          Settings.EXTRA_WIFI_NETWORK_LIST,
          ArrayList(list),
        )
      }
      // Launching from the current Activity keeps the panel on top of the app; the
      // application-context fallback needs NEW_TASK.
      val activity = context.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      onDone(
        successMap(triedSsid ?: "", false, "add_networks_panel").apply {
          putBoolean("openedAddPanel", true)
          putInt("count", list.size)
        },
      )
    } catch (_: Exception) {
      onDone(successMap(triedSsid ?: "", false, "panel_failed"))
    }
  }

  /**
   * On success this also sets openedAddPanel to true, because tryAddPanel checks only that flag to
   * decide whether to fall through to Wi‑Fi settings.
   */
  private fun openInternetPanelCallback(
    context: ReactApplicationContext,
    targetSsid: String?,
    onDone: (WritableMap) -> Unit,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      onDone(successMap(targetSsid, false, "internet_panel_unavailable"))
      return
    }
    try {
      val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
      val activity = context.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      // Reported as a success as soon as the panel opens, before any network joins.
      onDone(
        successMap(targetSsid, false, "internet_panel").apply {
          putBoolean("openedAddPanel", true)
        },
      )
    } catch (_: Exception) {
      onDone(successMap(targetSsid, false, "internet_panel_failed"))
    }
  }

  /**
   * The last fallback: it calls onDone on both success and failure, so the waterfall's onSuccess
   * always runs once.
   */
  private fun openWifiSettingsCallback(
    context: ReactApplicationContext,
    targetSsid: String?,
    onDone: (WritableMap) -> Unit,
  ) {
    try {
      val intent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      onDone(
        successMap(targetSsid, false, "wifi_settings").apply {
          putBoolean("openedWifiSettings", true)
        },
      )
    } catch (_: Exception) {
      onDone(successMap(targetSsid, false, "wifi_settings_failed"))
    }
  }

  /**
   * Promise version used as onTerminalFailure; unlike the callback version it rejects below
   * Android 11 or when no suggestion can be built, and it sets no target priority.
   */
  private fun openAddWifiNetworksPanel(
    context: ReactApplicationContext,
    candidates: List<JSONObject>,
    triedSsid: String?,
    promise: Promise,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.reject("WIFI_CONNECT", "all_networks_failed")
      return
    }
    // `ssids` below lists the first six candidate names, while `count` is the number of
    // suggestions actually built from them.
    val list = buildSuggestions(candidates, max = 6)
    if (list.isEmpty()) {
      promise.reject("WIFI_CONNECT", "no_networks")
      return
    }
    try {
      val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
        putParcelableArrayListExtra(
          Settings.EXTRA_WIFI_NETWORK_LIST,
          ArrayList(list),
        )
      }
      val activity = context.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      promise.resolve(
        Arguments.createMap().apply {
          putBoolean("openedAddPanel", true)
          putBoolean("alreadyConnected", false)
          putInt("count", list.size)
          if (!triedSsid.isNullOrBlank()) putString("ssid", triedSsid)
          // Comma-joined names, e.g. "Lab-2.4, Lab5".
          putString("ssids", candidates.take(6).map { it.optString("ssid", "").trim() }.filter { it.isNotEmpty() }.joinToString(", "))
        },
      )
    } catch (e: Exception) {
      promise.reject("WIFI_ADD", e.message, e)
    }
  }

  /**
   * The checks run in a fixed order, so the rejection code names the first unmet requirement:
   * networks, Android 10, permission, then location.
   */
  fun connectBestFromAllowed(context: ReactApplicationContext, allowedJson: String, promise: Promise) {
    try {
      val allowed = parseNetworksJson(allowedJson)
      if (allowed.isEmpty()) {
        promise.reject("WIFI_CONNECT", "no_networks")
        return
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.reject("WIFI_CONNECT", "requires_android_10")
        return
      }
      if (!hasScanPermission(context)) {
        promise.reject("WIFI_CONNECT", "scan_permission_required")
        return
      }
      if (!isLocationEnabled(context)) {
        promise.reject("WIFI_CONNECT", "location_disabled")
        return
      }
      // Suggestions for the whole list are registered without a target priority before the scan;
      // the waterfall registers them again with the chosen target.
      registerSuggestionsInternal(context, allowed)
      runWifiScan(context, allowed) { result ->
        result
          .onSuccess { visible ->
            val candidates = orderCandidates(allowed, visible)
            if (candidates.isEmpty()) {
              promise.reject("WIFI_CONNECT", "no_networks")
              return@onSuccess
            }
            // orderCandidates includes every allowed SSID, so the first entry is the best visible
            // 2.4 GHz-style match, or the first allowed network when nothing is visible.
            val first = candidates[0]
            val ssid = first.optString("ssid", "").trim()
            val pass = first.optString("password", "").trim()
            runConnectWaterfall(
              context,
              ssid,
              pass,
              visibleBssidForSsid(visible, ssid),
              allowed,
              onSuccess = { promise.resolve(it) },
              onTerminalFailure = { openAddWifiNetworksPanel(context, candidates, ssid, promise) },
            )
          }
          .onFailure { promise.reject("WIFI_SCAN", it.message, it) }
      }
    } catch (e: Exception) {
      promise.reject("WIFI_CONNECT", e.message, e)
    }
  }

  /**
   * Connects to an explicit SSID; the allowed list only feeds the suggestions registered alongside
   * it.
   */
  fun connectToNetwork(
    context: ReactApplicationContext,
    ssid: String,
    password: String,
    bssid: String?,
    allowedJson: String?,
    promise: Promise,
  ) {
    val targetSsid = ssid.trim()
    val targetPassword = password.trim()
    val targetBssid = normalizeMac(bssid)
    val target = targetItem(targetSsid, targetPassword)
    // A blank JSON string or one with no valid entries falls back to the target alone, so
    // suggestions always cover at least the target.
    val allowed = if (!allowedJson.isNullOrBlank()) {
      parseNetworksJson(allowedJson).ifEmpty { listOf(target) }
    } else {
      listOf(target)
    }
    registerSuggestionsInternal(context, allowed, targetSsid = targetSsid)
    runConnectWaterfall(
      context,
      targetSsid,
      targetPassword,
      targetBssid,
      allowed,
      onSuccess = { promise.resolve(it) },
      onTerminalFailure = { openAddWifiNetworksPanel(context, listOf(target), targetSsid, promise) },
    )
  }

  /**
   * Calls onDone(true) as soon as the system SSID matches, ignoring case; otherwise it reports the
   * final check after timeoutMs.
   */
  private fun waitForSsidSwitch(
    context: Context,
    wifiManager: WifiManager?,
    targetSsid: String,
    timeoutMs: Long,
    onDone: (Boolean) -> Unit,
  ) {
    // The fast path skips receiver registration when the switch already happened.
    if (currentSsid(wifiManager).equals(targetSsid, ignoreCase = true)) {
      onDone(true)
      return
    }
    val handler = Handler(context.mainLooper)
    var finished = false
    // Broadcasts that don't show the target yet are ignored without setting finished, so the
    // receiver keeps listening until a match or the timeout.
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context, intent: Intent) {
        if (finished) return
        if (currentSsid(wifiManager).equals(targetSsid, ignoreCase = true)) {
          finished = true
          try {
            context.unregisterReceiver(this)
          } catch (_: Exception) {
          }
          handler.removeCallbacksAndMessages(null)
          onDone(true)
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
      @Suppress("DEPRECATION")
      addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(receiver, filter)
    }
    // On timeout the SSID is checked once more, so a switch that happened without a broadcast
    // still counts as success.
    handler.postDelayed({
      if (finished) return@postDelayed
      finished = true
      try {
        context.unregisterReceiver(receiver)
      } catch (_: Exception) {
      }
      onDone(currentSsid(wifiManager).equals(targetSsid, ignoreCase = true))
    }, timeoutMs)
  }

  /**
   * Wait used after a legacy enable, and by suggestion attempts when the device starts out
   * disconnected.
   */
  private const val LEGACY_WAIT_MS = 5_000L
  /**
   * Longer wait for suggestion attempts when the device must move off another network first.
   */
  private const val SWITCH_WAIT_MS = 8_000L
  /**
   * An Int because it is passed as the requestNetwork timeout; when it expires the callback's
   * onUnavailable ends that specifier step.
   */
  private const val SPECIFIER_STEP_TIMEOUT_MS = 12_000

  /**
   * Returns true only when the network was added, enabled and reconnect was accepted; any
   * exception counts as false. The caller still has to wait for the SSID change.
   */
  private fun attemptLegacyEnable(
    wifiManager: WifiManager,
    targetSsid: String,
    targetPassword: String,
  ): Boolean =
    try {
      @Suppress("DEPRECATION")
      val conf = WifiConfiguration().apply {
        // WifiConfiguration expects SSID and passphrase strings wrapped in double quotes.
        SSID = "\"$targetSsid\""
        preSharedKey = "\"$targetPassword\""
        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
      }
      @Suppress("DEPRECATION")
      val netId = wifiManager.addNetwork(conf)
      if (netId == -1) {
        false
      } else {
        // Disconnecting first, and passing true to enableNetwork, asks the system to move to this
        // network rather than stay on the current one.
        wifiManager.disconnect()
        @Suppress("DEPRECATION")
        wifiManager.enableNetwork(netId, true) && wifiManager.reconnect()
      }
    } catch (_: Exception) {
      false
    }

  /**
   * Re-registers suggestions with the target prioritised, optionally drops the current link, then
   * waits for the system to switch on its own.
   */
  private fun attemptSuggestionConnect(
    context: Context,
    wifiManager: WifiManager?,
    allowed: List<JSONObject>,
    targetSsid: String,
    disconnectFirst: Boolean,
    onDone: (Boolean) -> Unit,
  ) {
    if (wifiManager == null) {
      onDone(false)
      return
    }
    // With this helper's inputs, `allowed` always holds valid entries, so the empty case only
    // guards a direct call.
    val suggestions = buildSuggestions(allowed, targetSsid = targetSsid)
    if (suggestions.isEmpty()) {
      onDone(false)
      return
    }
    wifiManager.addNetworkSuggestions(suggestions)
    val handler = Handler(context.mainLooper)

    // The scan 350 ms later gives the system fresh results for the newly registered suggestions;
    // the timeout is chosen before any switch happens.
    fun afterPrep() {
      handler.postDelayed({ wifiManager.startScan() }, 350)
      // Example: on another network the wait is 8000 ms; after disconnectFirst has dropped the
      // link it is 5000 ms.
      val timeout = if (currentSsid(wifiManager).isEmpty()) LEGACY_WAIT_MS else SWITCH_WAIT_MS
      waitForSsidSwitch(context, wifiManager, targetSsid, timeout, onDone)
    }

    // The 500 ms pause lets the disconnect take effect before currentSsid is read again in
    // afterPrep.
    if (disconnectFirst && currentSsid(wifiManager).isNotEmpty()) {
      wifiManager.disconnect()
      handler.postDelayed({ afterPrep() }, 500)
    } else {
      afterPrep()
    }
  }

  /**
   * Polls every 500 ms. With attemptsLeft = 10 it checks at 0, 0.5 … 5.0 s, eleven checks in all,
   * before reporting false.
   */
  private fun verifySystemSsid(
    wifiManager: WifiManager?,
    targetSsid: String,
    handler: Handler,
    attemptsLeft: Int,
    onDone: (Boolean) -> Unit,
  ) {
    if (currentSsid(wifiManager).equals(targetSsid, ignoreCase = true)) {
      onDone(true)
      return
    }
    if (attemptsLeft <= 0) {
      onDone(false)
      return
    }
    handler.postDelayed(
      { verifySystemSsid(wifiManager, targetSsid, handler, attemptsLeft - 1, onDone) },
      500,
    )
  }

  /**
   * Requests the target through a WifiNetworkSpecifier. Success needs onAvailable and the system
   * SSID matching within the verifySystemSsid window.
   */
  private fun requestTargetWifiNetwork(
    context: ReactApplicationContext,
    wifiManager: WifiManager?,
    targetSsid: String,
    targetPassword: String,
    targetBssid: String,
    timeoutMs: Int,
    onDone: (Boolean) -> Unit,
  ) {
    val connectivityManager =
      context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Clears any earlier process binding, so this process's traffic is not tied to a network from
    // an earlier request.
    try {
      connectivityManager.bindProcessToNetwork(null)
    } catch (_: Exception) {
      // ignore
    }

    val specifierBuilder = WifiNetworkSpecifier.Builder()
      .setSsid(targetSsid)
      .setWpa2Passphrase(targetPassword)
    // Empty means no BSSID pinning; the fixed address is skipped the same way.
    if (targetBssid.isNotEmpty() && targetBssid != "02:00:00:00:00:00") {
      try {
        specifierBuilder.setBssid(MacAddress.fromString(targetBssid))
      } catch (_: Exception) {
        // an invalid BSSID is skipped
      }
    }

    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .setNetworkSpecifier(specifierBuilder.build())
      .build()

    val handler = Handler(context.mainLooper)
    var finished = false

    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // onAvailable alone is not trusted; the connection info must report the target SSID within
        // about 5 s.
        verifySystemSsid(wifiManager, targetSsid, handler, 10) { connected ->
          finish(connected)
        }
      }

      override fun onUnavailable() {
        finish(false)
      }

      // The `finished` flag makes onDone fire once, even if onUnavailable or a late verify result
      // arrives afterwards. Unregistering the callback releases the network request, so it is
      // kept after a success: the platform holds the specifier connection only while it lasts.
      private fun finish(result: Boolean) {
        if (finished) return
        finished = true
        handler.removeCallbacksAndMessages(null)
        try {
          if (!result) connectivityManager.unregisterNetworkCallback(this)
        } catch (_: Exception) {
          // ignore
        }
        onDone(result)
      }
    }

    // The callback runs on this main-looper handler, so its calls and the verify polls are
    // serialized with the `finished` flag.
    connectivityManager.requestNetwork(request, callback, handler, timeoutMs)
  }

  /**
   * onTerminalFailure is reached only by the two early guards; once the chain starts it always
   * ends in onSuccess, through tryAddPanel and finally openWifiSettingsCallback.
   */
  private fun runConnectWaterfall(
    context: ReactApplicationContext,
    targetSsid: String,
    targetPassword: String,
    targetBssid: String,
    allowed: List<JSONObject>,
    onSuccess: (WritableMap) -> Unit,
    onTerminalFailure: () -> Unit,
  ) {
    if (targetSsid.isEmpty() || targetPassword.isEmpty()) {
      onTerminalFailure()
      return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      onTerminalFailure()
      return
    }

    val wifiManager =
      context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    if (wifiManager != null && !wifiManager.isWifiEnabled) {
      @Suppress("DEPRECATION")
      wifiManager.isWifiEnabled = true
    }

    // Case-insensitive match, so "office" counts as already on "Office"; nothing is registered or
    // disconnected in that case.
    if (currentSsid(wifiManager).equals(targetSsid, ignoreCase = true)) {
      onSuccess(successMap(targetSsid, true, "already_connected"))
      return
    }

    // Registers the suggestions once up front; attemptSuggestionConnect adds them again before
    // each suggestion step.
    registerSuggestionsInternal(context, allowed, targetSsid = targetSsid)
    val handler = Handler(context.mainLooper)
    val target = targetItem(targetSsid, targetPassword)

    fun succeed(method: String) {
      onSuccess(successMap(targetSsid, false, method))
    }

    // The method label records the step that worked, e.g. attempt 2 with disconnect gives
    // "suggestion_2_dc".
    fun trySuggestion(attempt: Int, disconnectFirst: Boolean, onFail: () -> Unit) {
      attemptSuggestionConnect(context, wifiManager, allowed, targetSsid, disconnectFirst) { ok ->
        if (ok) succeed("suggestion_$attempt${if (disconnectFirst) "_dc" else ""}") else onFail()
      }
    }

    fun tryLegacy(attempt: Int, onFail: () -> Unit) {
      if (wifiManager == null || !attemptLegacyEnable(wifiManager, targetSsid, targetPassword)) {
        onFail()
        return
      }
      waitForSsidSwitch(context, wifiManager, targetSsid, LEGACY_WAIT_MS) { connected ->
        if (connected) succeed("legacy_$attempt") else onFail()
      }
    }

    fun trySpecifier(attempt: Int, bssid: String, onFail: () -> Unit) {
      requestTargetWifiNetwork(
        context,
        wifiManager,
        targetSsid,
        targetPassword,
        bssid,
        SPECIFIER_STEP_TIMEOUT_MS,
      ) { ok ->
        if (ok) succeed("specifier_$attempt") else onFail()
      }
    }

    // Drops the current link and waits 700 ms before the second round, so the next specifier
    // request starts from a disconnected state.
    fun disconnectThen(next: () -> Unit) {
      wifiManager?.disconnect()
      handler.postDelayed({ next() }, 700)
    }

    // Each level runs only when the one before it didn't report openedAddPanel: the Add Networks
    // panel, then the Internet panel, then Wi‑Fi settings.
    fun tryAddPanel() {
      openAddWifiNetworksPanelCallback(context, listOf(target), targetSsid) { addResult ->
        if (addResult.getBoolean("openedAddPanel")) {
          onSuccess(addResult)
          return@openAddWifiNetworksPanelCallback
        }
        openInternetPanelCallback(context, targetSsid) { panelResult ->
          if (panelResult.getBoolean("openedAddPanel")) {
            onSuccess(panelResult)
            return@openInternetPanelCallback
          }
          // onSuccess is passed straight through, so this step's map, whether it opened settings
          // or failed, is the final result.
          openWifiSettingsCallback(context, targetSsid, onSuccess)
        }
      }
    }

    // specifier 1 (no BSSID) → specifier 2 (BSSID) → legacy 1 → suggestion 1 → suggestion 2 (disconnect)
    // → disconnect → specifier 3 (no BSSID) → specifier 4 (BSSID) → legacy 2 → suggestion 3 (disconnect)
    // → Add Networks → Internet → Wi‑Fi settings
    trySpecifier(1, "") {
      trySpecifier(2, targetBssid) {
        tryLegacy(1) {
          trySuggestion(1, false) {
            trySuggestion(2, true) {
              // The second round repeats the steps after a forced disconnect; only the final
              // suggestion attempt drops the link again.
              disconnectThen {
                trySpecifier(3, "") {
                  trySpecifier(4, targetBssid) {
                    tryLegacy(2) {
                      trySuggestion(3, true) {
                        tryAddPanel()
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
