/*
 * Registers the app's native modules with React Native so JavaScript can reach each one by its
 * module name. No custom view managers are provided.
 */
package com.misano

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BackgroundLocationPackage : ReactPackage {
  /**
   * A new instance of every listed module is created for the given context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      AppInfoModule(reactContext),
      BackgroundLocationModule(reactContext),
      GeofenceModule(reactContext),
      PageNotificationModule(reactContext),
      LaunchCallModule(reactContext),
      DocumentShareModule(reactContext),
      ApkUpdateModule(reactContext),
      CallAudioModule(reactContext),
      NfcAttendanceModule(reactContext),
      FarmVoiceModule(reactContext),
      LabPdfModule(reactContext),
      OtaBundleModule(reactContext),
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
