/*
 * Lets JavaScript query, install and clear an over-the-air JavaScript bundle, and restart the app.
 * downloadAndApply checks its arguments, then on a background thread downloads the bundle over
 * HTTPS into a temporary file. It rejects files that are too small or that fail
 * OtaBundleVerifier.verify against the given hash and signature, then moves the file to
 * OtaBundleStore.bundleFile and records the version with OtaBundleStore.writeMeta. restartApp
 * relaunches the launcher activity and ends the current process.
 */
package com.misano

import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

class OtaBundleModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OtaBundleModule"

  /**
   * React Native reads constants when the module is set up, so these can be stale after a
   * download; getStatus reads the values fresh on each call.
   */
  override fun getConstants(): MutableMap<String, Any?> =
    mutableMapOf(
      "jsVersion" to OtaBundleStore.readJsVersion(reactContext),
      "hasOtaBundle" to (OtaBundleStore.activeBundlePath(reactContext) != null),
    )

  @ReactMethod
  fun getStatus(promise: Promise) {
    try {
      val map = WritableNativeMap().apply {
        putInt("jsVersion", OtaBundleStore.readJsVersion(reactContext))
        putBoolean("hasOtaBundle", OtaBundleStore.activeBundlePath(reactContext) != null)
        putDouble(
          "nativeVersionCode",
          OtaBundleStore.currentNativeVersionCode(reactContext).toDouble(),
        )
      }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("OTA_STATUS", e.message, e)
    }
  }

  @ReactMethod
  fun downloadAndApply(
    url: String,
    jsVersion: Double,
    sha256Hex: String,
    signatureBase64: String,
    promise: Promise,
  ) {
    // The version is truncated to an int, so 3.0 gives 3 and 0.5 gives 0, which is rejected.
    val version = jsVersion.toInt()
    if (version <= 0 || url.isBlank()) {
      promise.reject("OTA_INVALID", "url/jsVersion required")
      return
    }
    // This is a case-sensitive prefix check on the URL string.
    if (!url.startsWith("https://")) {
      promise.reject("OTA_HTTPS", "bundle URL must be HTTPS")
      return
    }
    val sha = sha256Hex.trim()
    val sig = signatureBase64.trim()
    // A blank hash or signature is rejected before any network request is made.
    if (sha.isEmpty() || sig.isEmpty()) {
      promise.reject("OTA_UNSIGNED", "signed OTA required")
      return
    }

    // The download runs on a new thread so the bridge call returns at once; the promise is settled
    // from that thread.
    thread {
      try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 180_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.connect()
        // Redirects are followed, so this is the status of the final response.
        if (conn.responseCode !in 200..299) {
          promise.reject("OTA_DOWNLOAD", "HTTP ${conn.responseCode}")
          conn.disconnect()
          return@thread
        }

        val dir = OtaBundleStore.otaDir(reactContext)
        if (!dir.exists()) {
          dir.mkdirs()
        }
        // The download lands in a temporary file, so a failed or partial copy never replaces the
        // current bundle file.
        val tmp = File(dir, "index.android.bundle.tmp")
        conn.inputStream.use { input ->
          FileOutputStream(tmp).use { output ->
            input.copyTo(output)
          }
        }
        conn.disconnect()

        // Files under 1024 bytes are rejected before verification runs.
        if (tmp.length() < 1024L) {
          tmp.delete()
          promise.reject("OTA_DOWNLOAD", "bundle too small")
          return@thread
        }

        if (!OtaBundleVerifier.verify(tmp, sha, sig)) {
          tmp.delete()
          promise.reject("OTA_VERIFY", "bundle signature/hash mismatch")
          return@thread
        }

        // The old file is deleted first because renameTo may not replace an existing target. If
        // the rename still fails, the bundle is copied over and the temporary file removed.
        val out = OtaBundleStore.bundleFile(reactContext)
        if (out.exists()) {
          out.delete()
        }
        if (!tmp.renameTo(out)) {
          tmp.copyTo(out, overwrite = true)
          tmp.delete()
        }

        // The version is written only after the bundle file is in place.
        OtaBundleStore.writeMeta(reactContext, version)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("OTA_DOWNLOAD", e.message, e)
      }
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    try {
      OtaBundleStore.clear(reactContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("OTA_CLEAR", e.message, e)
    }
  }

  @ReactMethod
  fun restartApp(promise: Promise) {
    try {
      val ctx = reactContext.applicationContext
      val pm = ctx.packageManager
      val intent = pm.getLaunchIntentForPackage(ctx.packageName)
      if (intent == null) {
        promise.reject("OTA_RESTART", "no launch intent")
        return
      }
      // NEW_TASK is required when starting an activity from the application context; CLEAR_TASK
      // discards the old activity stack.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
      // The promise resolves before the process exits, and the 250 ms sleep gives the bridge time
      // to deliver that result.
      promise.resolve(true)
      thread {
        try {
          Thread.sleep(250)
        } catch (_: InterruptedException) {
        }
        ctx.startActivity(intent)
        // exit(0) ends this process; the launch intent sent just before starts the app again.
        Runtime.getRuntime().exit(0)
      }
    } catch (e: Exception) {
      promise.reject("OTA_RESTART", e.message, e)
    }
  }
}
