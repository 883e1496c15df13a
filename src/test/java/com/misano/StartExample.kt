/*
 * Boots the application, builds MainActivity through its full start-up, and prints what came up.
 * The output covers the React host's bundle source and native module names, the foreground flag,
 * and app_name in Persian and English. It then tears the activity down and prints the flag again.
 */
package com.misano

import android.content.res.Configuration
import com.facebook.react.runtime.ReactHostImpl
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** README's start: boots the app and launches MainActivity, printing what the app did. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("MainApplication started: ${app.packageName}")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = app.reactHost as ReactHostImpl
    val modules = host.currentReactContext.nativeModules.map { it.name }
    // A null bundle path means the host loads its bundle from assets.
    println("React host up, JS bundle ${host.jsBundleFilePath ?: "from assets"}, ${modules.size} native modules:")
    modules.forEach { println("  $it") }
    println("MainActivity created, started, resumed; foreground flag: ${AttendanceNativePrefs.isAppInForeground(app)}")
    for (lang in listOf("fa", "en")) {
      // Copies the configuration so that changing the locale leaves the app's own resources
      // untouched.
      val config = Configuration(app.resources.configuration).apply { setLocale(Locale(lang)) }
      println("app_name [$lang]: ${app.createConfigurationContext(config).getString(R.string.app_name)}")
    }
    controller.pause().stop().destroy()
    println("MainActivity destroyed, foreground flag: ${AttendanceNativePrefs.isAppInForeground(app)}")
  }
}
