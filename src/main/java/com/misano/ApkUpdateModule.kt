/*
 * Lets JavaScript update the app by installing a downloaded APK. It can check the permission to
 * install unknown apps and open the screen that grants it. It can also download a package on a
 * background thread into the cache directory and hand it to the system installer. Every path
 * through downloadAndInstall settles its promise with either true or a coded rejection.
 */
package com.misano

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ApkUpdateModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "ApkUpdateModule"

  @ReactMethod
  fun canInstallPackages(promise: Promise) {
    // Resolves with whether the user has allowed this app to request package installs.
    promise.resolve(reactContext.packageManager.canRequestPackageInstalls())
  }

  @ReactMethod
  fun openInstallUnknownAppsSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
        data = Uri.parse("package:${reactContext.packageName}")
        // Needed because the settings screen is started from the application context rather than
        // from an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SETTINGS_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun downloadAndInstall(url: String, promise: Promise) {
    // The download runs on a new thread, so the blocking network and file I/O stay off the thread
    // that called the method.
    thread {
      try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 180_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.connect()
        // Any status outside 200 to 299, after redirects are followed, rejects with the code, for
        // example "HTTP 404".
        if (conn.responseCode !in 200..299) {
          promise.reject("DOWNLOAD_FAILED", "HTTP ${conn.responseCode}")
          conn.disconnect()
          return@thread
        }
        // The name is fixed, so each download overwrites the previous one.
        val file = File(reactContext.cacheDir, "oxin-update.apk")
        conn.inputStream.use { inputStream ->
          FileOutputStream(file).use { out -> inputStream.copyTo(out) }
        }
        conn.disconnect()

        val activity = reactContext.currentActivity
        if (activity == null) {
          promise.reject("NO_ACTIVITY", "No activity")
          return@thread
        }
        // The install intent is built and started on the UI queue thread, and the promise settles
        // there.
        reactContext.runOnUiQueueThread {
          try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the cache directory; otherwise getUriForFile throws and the promise rejects with
            // INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(
              reactContext,
              "${reactContext.packageName}.provider",
              file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(uri, "application/vnd.android.package-archive")
              // Lets the installer read the content URI, which it could not open without this
              // grant.
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            promise.resolve(true)
          } catch (e: Exception) {
            promise.reject("INSTALL_FAILED", e.message, e)
          }
        }
      } catch (e: Exception) {
        promise.reject("DOWNLOAD_FAILED", e.message, e)
      }
    }
  }
}
