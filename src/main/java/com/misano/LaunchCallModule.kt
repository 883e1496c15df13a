/*
 * Hands JavaScript the call extras (callId, fromUserId, fromName) from the current activity's
 * launch Intent, at most once per call id. The method resolves null when there is no activity, no
 * intent, no call id, or when the id matches the one it last returned. Otherwise it records the
 * id, cancels the incoming-call notification and resolves a map. The last-returned id sits in the
 * companion object, so every instance of the module in the process shares it.
 */
package com.misano

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Reads call extras from the launch Intent. */
class LaunchCallModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "LaunchCallModule"

    @ReactMethod
    fun getLaunchCallExtras(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.resolve(null)
                return
            }
            val intent = activity.intent
            if (intent == null) {
                promise.resolve(null)
                return
            }
            // A blank or missing fromUserId becomes null here and is later sent as "". A missing
            // fromName is sent as "" as well, but a blank fromName is passed on unchanged.
            val callId = intent.getStringExtra("callId")?.takeIf { it.isNotBlank() }
            val fromUserId = intent.getStringExtra("fromUserId")?.takeIf { it.isNotBlank() }
            val fromName = intent.getStringExtra("fromName") ?: ""
            if (callId.isNullOrBlank()) {
                promise.resolve(null)
                return
            }
            // The activity keeps the same Intent until a new one replaces it, so repeated calls
            // would return the same call again without this check.
            if (callId == lastReturnedCallId) {
                promise.resolve(null)
                return
            }
            lastReturnedCallId = callId
            // The notification is cancelled only when a new call id is actually handed to JS.
            IncomingCallNotificationHelper.cancel(reactApplicationContext)
            val map = Arguments.createMap()
            map.putString("callId", callId)
            map.putString("fromUserId", fromUserId ?: "")
            map.putString("fromName", fromName)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    companion object {
        /**
         * This value is set only by a successful return and never cleared, so an id is reported at
         * most once per process. A different id simply replaces it.
         */
        private var lastReturnedCallId: String? = null
    }
}
