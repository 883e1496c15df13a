/*
 * Identifies devices running API level 27 or lower, or that report themselves as low-RAM, and
 * picks a longer cold-start delay for them.
 */
package com.misano

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Old / low-RAM devices: defer init, skip saved-instance restore.
 */
object LegacyDevice {
    fun isLegacyOrLowRam(context: Context): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) return true
        try {
            // If the service lookup throws or returns something other than an ActivityManager, the
            // device is treated as not low-RAM.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am?.isLowRamDevice == true) return true
        } catch (_: Exception) {}
        return false
    }

    /**
     * The result is 4000 ms on legacy or low-RAM devices and 1500 ms on all others.
     */
    fun coldStartDeferMs(context: Context): Long =
        when {
            isLegacyOrLowRam(context) -> 4000L
            else -> 1500L
        }
}
