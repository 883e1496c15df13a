/*
 * Supplies JavaScript with app metadata as module constants. The version and package details come
 * from the package manager, and a build channel is chosen from the device's supported ABIs.
 */
package com.misano

import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Exposes versionName / versionCode, package name and download channel to JS as module constants.
 */
class AppInfoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "AppInfoModule"

  override fun getConstants(): Map<String, Any> {
    val pm = reactContext.packageManager
    val pkg = reactContext.packageName
    val info = pm.getPackageInfo(pkg, 0)
    val versionName = info.versionName ?: ""
    val versionCode =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The long code is narrowed to Int, which drops its upper 32 bits.
        info.longVersionCode.toInt()
      } else {
        @Suppress("DEPRECATION")
        info.versionCode
      }
    val abis = Build.SUPPORTED_ABIS ?: emptyArray()
    // 64-bit ARM devices get the "new" build channel
    val downloadChannel =
      if (abis.any { it.equals("arm64-v8a", ignoreCase = true) }) "new" else "legacy"
    return mutableMapOf(
      "versionName" to versionName,
      "versionCode" to versionCode,
      "packageName" to reactContext.packageName,
      "downloadChannel" to downloadChannel,
    )
  }
}
