/*
 * Hosts the React Native component "Oxin" and routes NFC tag intents to native attendance
 * handling. Tag intents that arrive at creation or through onNewIntent go to NfcAttendanceNative
 * only when the foreground flag in AttendanceNativePrefs is false. The activity keeps that flag
 * current by setting it on resume and clearing it on pause and on stop. Splash-screen and NFC
 * failures are logged rather than thrown, so neither one blocks startup.
 */
package com.misano

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    try {
      installSplashScreen()
    } catch (e: Throwable) {
      android.util.Log.w("OxinApp", "installSplashScreen: ${e.message}")
    }
    // On legacy or low-RAM devices the saved state is dropped, so the activity and React view are
    // rebuilt from scratch instead of restored.
    super.onCreate(if (LegacyDevice.isLegacyOrLowRam(this)) null else savedInstanceState)
    // Posted so the launch intent is handled only after onCreate has returned. Any failure is
    // logged and does not reach the framework.
    Handler(Looper.getMainLooper()).post {
      try {
        handleNfcIntent(intent)
      } catch (e: Throwable) {
        android.util.Log.w("OxinApp", "handleNfcIntent: ${e.message}")
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "Oxin"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent == null) return
    // Replacing the stored intent makes later reads of intent, such as the call extras
    // LaunchCallModule reads, see this newest one.
    setIntent(intent)
    try {
      handleNfcIntent(intent)
    } catch (e: Throwable) {
      android.util.Log.w("OxinApp", "onNewIntent nfc: ${e.message}")
    }
  }

  private fun handleNfcIntent(intent: Intent?) {
    // Intents without a tag UID are ignored.
    val uid = NfcAttendanceNative.extractUidFromIntent(intent) ?: return
    // Tags are handed to native handling only while the stored foreground flag is false.
    if (!AttendanceNativePrefs.isAppInForeground(this)) {
      NfcAttendanceNative.handleExternalTag(this, uid)
    }
  }

  override fun onResume() {
    super.onResume()
    AttendanceNativePrefs.setAppInForeground(this, true)
  }

  override fun onPause() {
    // The flag is cleared on both pause and stop, so it is false whenever the activity is not
    // resumed.
    AttendanceNativePrefs.setAppInForeground(this, false)
    super.onPause()
  }

  override fun onStop() {
    AttendanceNativePrefs.setAppInForeground(this, false)
    super.onStop()
  }
}
