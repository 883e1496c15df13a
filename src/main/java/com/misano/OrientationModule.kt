/*
 * A React Native module that lets JavaScript lock the current activity to sensor landscape or
 * portrait, or release the lock. Each method posts its change to the UI thread through runOnUi.
 * When no activity is attached, the call does nothing.
 */
package com.misano

import android.app.Activity
import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ماژول جاوااسکریپت برای قفل/باز کردن چرخش صفحه (فقط اندروید).
 */
class OrientationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * This is the name JavaScript uses to find this module.
     */
    override fun getName(): String = "OxinOrientation"

    @ReactMethod
    fun lockLandscape() {
        runOnUi {
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    @ReactMethod
    fun lockPortrait() {
        runOnUi {
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @ReactMethod
    fun unlockAll() {
        runOnUi {
            getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private fun getActivity(): Activity? = reactApplicationContext.currentActivity

    private fun runOnUi(block: () -> Unit) {
        // The activity is looked up again inside each block, so if it detaches before the block
        // runs, the safe call skips the change.
        val activity = getActivity() ?: return
        activity.runOnUiThread { block() }
    }
}
