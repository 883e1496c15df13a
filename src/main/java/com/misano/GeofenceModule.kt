/*
 * Registers and removes circular geofences with Google Play services for the React Native side,
 * and resolves or rejects each JS promise from the Play services task listeners. Every
 * registration points at one shared broadcast PendingIntent, so transitions arrive at
 * GeofenceReceiver with the given ids as request ids. The geofencing client is created lazily on
 * first use and then cached. If creating it threw, the cached value is null and both methods
 * reject with "UNAVAILABLE".
 */
package com.misano

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class GeofenceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Lazy caches whatever the first access returns, including null, so a failed creation is never
     * retried for the life of this module.
     */
    private val geofencingClient: GeofencingClient? by lazy {
        try {
            LocationServices.getGeofencingClient(reactApplicationContext)
        } catch (_: Exception) {
            null
        }
    }

    override fun getName(): String = "GeofenceModule"

    @ReactMethod
    fun addGeofences(places: ReadableArray, promise: Promise) {
        val client = geofencingClient
        if (client == null) {
            promise.reject("UNAVAILABLE", "GeofencingClient not available")
            return
        }
        try {
            val geofenceList = mutableListOf<Geofence>()
            for (i in 0 until places.size()) {
                // Entries that are not maps or have no string id are skipped silently. A missing
                // lat, lng or radiusMeters makes getDouble throw, and the outer catch rejects the
                // whole call.
                val map = places.getMap(i) ?: continue
                val id = map.getString("id") ?: continue
                val lat = map.getDouble("lat")
                val lng = map.getDouble("lng")
                // The radius is clamped to 50–5000 m, so 20 becomes 50 and 8000 becomes 5000.
                val radiusM = map.getDouble("radiusMeters").toFloat().coerceIn(50f, 5000f)
                geofenceList += Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(lat, lng, radiusM)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT,
                    )
                    .build()
            }
            // If every entry was skipped, nothing is sent to Play services and the promise still
            // resolves.
            if (geofenceList.isEmpty()) {
                promise.resolve(null)
                return
            }
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofences(geofenceList)
                .build()
            val intent = Intent(reactApplicationContext, GeofenceReceiver::class.java).apply {
                action = "com.misano.GEOFENCE_TRANSITION"
            }
            // The fixed request code, action and component make every call reuse one
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes it in place. It is mutable: Play services
            // fills the transition into it, which an immutable one would drop.
            val pendingIntent = PendingIntent.getBroadcast(
                reactApplicationContext,
                REQUEST_GEOFENCE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // The promise settles later in these listeners. The surrounding catch covers only
            // exceptions thrown while the request is built or submitted.
            client.addGeofences(request, pendingIntent)
                .addOnSuccessListener { promise.resolve(null) }
                .addOnFailureListener { e ->
                    Log.e(TAG, "addGeofences failed", e)
                    promise.reject("GEOFENCE_ERROR", e.message, e)
                }
        } catch (e: Exception) {
            promise.reject("GEOFENCE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun removeGeofences(placeIds: ReadableArray, promise: Promise) {
        val client = geofencingClient
        if (client == null) {
            promise.reject("UNAVAILABLE", "GeofencingClient not available")
            return
        }
        try {
            val ids = mutableListOf<String>()
            for (i in 0 until placeIds.size()) {
                // Null entries are dropped, and the rest are matched against the request ids used
                // in addGeofences.
                placeIds.getString(i)?.let { ids.add(it) }
            }
            // An empty id list resolves without calling Play services.
            if (ids.isEmpty()) {
                promise.resolve(null)
                return
            }
            client.removeGeofences(ids)
                .addOnSuccessListener { promise.resolve(null) }
                .addOnFailureListener { e ->
                    promise.reject("GEOFENCE_ERROR", e.message, e)
                }
        } catch (e: Exception) {
            promise.reject("GEOFENCE_ERROR", e.message, e)
        }
    }

    companion object {
        /**
         * The same tag is used by GeofenceReceiver, so both sides can be filtered together in the
         * log.
         */
        private const val TAG = "OxinGeofence"
        private const val REQUEST_GEOFENCE = 9004
    }
}
