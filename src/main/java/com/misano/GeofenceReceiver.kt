/*
 * Handles geofence transition broadcasts from Play services. Each enter or exit is forwarded to JS
 * as a GeofenceTransition event carrying the place id and "enter" or "exit", but only when a React
 * context with an active instance exists. If tracking is enabled, the receiver then asks
 * BackgroundLocationService to fetch a location now. That request is debounced to at most one per
 * three minutes by an in-memory timestamp and a persisted one, and it is sent only while the
 * service reports running in the foreground. JS events are emitted before these checks, so the
 * tracking flag and the debounce never suppress them.
 */
package com.misano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or a null event from fromIntent, ends processing.
        val event = intent?.let { GeofencingEvent.fromIntent(it) } ?: return
        if (event.hasError()) {
            Log.w(TAG, "GeofencingEvent error: ${event.errorCode}")
            return
        }
        val transition = event.geofenceTransition
        // Any transition other than enter or exit is ignored, and so is dwell.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
            transition != Geofence.GEOFENCE_TRANSITION_EXIT
        ) {
            return
        }
        val triggering = event.triggeringGeofences ?: return
        val typeLabel = if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            "enter"
        } else {
            "exit"
        }
        for (g in triggering) {
            val placeId = g.requestId
            // The context is looked up for each geofence. When it is missing or inactive, the
            // event is dropped rather than queued.
            val rc = BackgroundLocationModule.reactContextRef
            if (rc != null && rc.hasActiveCatalystInstance()) {
                try {
                    val payload = Arguments.createMap().apply {
                        putString("placeId", placeId)
                        putString("transition", typeLabel)
                    }
                    rc.getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
                    )?.emit(EVENT_GEOFENCE_TRANSITION, payload)
                } catch (_: Exception) {
                }
            }
        }
        if (!AttendanceNativePrefs.getTrackingEnabled(context)) {
            return
        }
        // Debounce rapid batches of events (one FETCH_NOW per ~3 min, not per geofence).
        val now = System.currentTimeMillis()
        // The check and the update happen under one lock, so two concurrent broadcasts cannot both
        // pass the in-memory gate.
        synchronized(FETCH_LOCK) {
            // With a fetch at t, a batch at t+120 s is skipped and one at t+200 s passes.
            if (now - lastFetchAtMsMemory < MIN_FETCH_GAP_MS) {
                Log.d(TAG, "FETCH_NOW memory-debounced")
                return
            }
            lastFetchAtMsMemory = now
        }
        // Persisted timestamp so the debounce also holds when the in-memory value is lost.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_FETCH_AT, 0L)
        // The last > 0 test lets the very first fetch through, when nothing has been stored yet.
        if (last > 0 && now - last < MIN_FETCH_GAP_MS) {
            Log.d(TAG, "FETCH_NOW debounced (${now - last}ms)")
            return
        }
        // The timestamp is written synchronously and before the foreground check, so a skipped
        // nudge still opens a new three-minute gap.
        prefs.edit().putLong(KEY_LAST_FETCH_AT, now).commit()
        // Only nudge the service when it is already running in the foreground.
        if (!BackgroundLocationService.isForegroundRunning()) {
            return
        }
        val svc = Intent(context, BackgroundLocationService::class.java).apply {
            action = "com.misano.background_location.FETCH_NOW"
        }
        try {
            // Any exception from startService is swallowed.
            context.startService(svc)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val TAG = "OxinGeofence"
        const val EVENT_GEOFENCE_TRANSITION = "GeofenceTransition"
        /**
         * 180_000 ms is three minutes.
         */
        private const val MIN_FETCH_GAP_MS = 180_000L
        @Volatile
        private var lastFetchAtMsMemory: Long = 0L
        private val FETCH_LOCK = Any()
        private const val PREFS = "oxin_geofence_receiver"
        private const val KEY_LAST_FETCH_AT = "last_fetch_at"
    }
}
