/*
 * A React Native bridge that forwards JavaScript calls to PageNotificationHelper and PagePollState
 * and adds debug logging. It fills in defaults for null strings before posting notifications. It
 * exposes the stored poll state as a map through a promise. The setter swallows errors and returns
 * nothing to JavaScript.
 */
package com.misano

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ماژول نوتیف پیج
 */
class PageNotificationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "PageNotif"
    }

    override fun getName(): String = "PageNotificationModule"

    @ReactMethod
    fun log(message: String?) {
        // Null or blank messages are dropped without logging.
        if (!message.isNullOrBlank()) Log.d(TAG, message)
    }

    @ReactMethod
    fun showPageNotification(title: String?, body: String?) {
        Log.w(TAG, ">>> showPageNotification CALLED title=$title body=$body")
        // A null title becomes the fixed default here, while a blank title is replaced later by
        // the channel name.
        PageNotificationHelper.show(
            reactApplicationContext.applicationContext,
            title ?: "پیج",
            body.orEmpty()
        )
    }

    @ReactMethod
    fun showApprovalNotification(title: String?, body: String?, kind: String, requestId: String) {
        // A blank title is replaced inside showApproval() by the channel name.
        PageNotificationHelper.showApproval(
            reactApplicationContext.applicationContext,
            title.orEmpty(),
            body.orEmpty(),
            kind,
            requestId
        )
    }

    @ReactMethod
    fun getPagePollState(promise: Promise) {
        try {
            val ctx = reactApplicationContext.applicationContext
            val last = PagePollState.getLastUnreadCount(ctx)
            val first = PagePollState.getFirstPollDone(ctx)
            // The map keys match the names setPagePollState takes, so JavaScript can round-trip
            // the state.
            val map = Arguments.createMap().apply {
                putInt("lastUnreadCount", last)
                putBoolean("firstPollDone", first)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            // The promise is rejected only if reading the context or building the map throws,
            // because the PagePollState getters already turn errors into 0 or false.
            promise.reject(e)
        }
    }

    @ReactMethod
    fun setPagePollState(lastUnreadCount: Int, firstPollDone: Boolean) {
        // Errors are swallowed, so JavaScript cannot tell whether the write succeeded.
        try {
            val ctx = reactApplicationContext.applicationContext
            PagePollState.setState(ctx, lastUnreadCount, firstPollDone)
        } catch (_: Exception) {
        }
    }
}
