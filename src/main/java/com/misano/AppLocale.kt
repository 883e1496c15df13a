/*
 * Builds contexts and strings in the language stored in AttendanceNativePrefs, limited to "en" or
 * "fa".
 */
package com.misano

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLocale {
  fun getAppLanguage(context: Context): String {
    // Any stored value other than exactly "en" falls back to "fa".
    return if (AttendanceNativePrefs.getAppLanguage(context) == "en") "en" else "fa"
  }

  fun localizedContext(context: Context): Context {
    val lang = getAppLanguage(context)
    val locale = Locale(lang)
    val config = Configuration(context.resources.configuration)
    config.setLocale(locale)
    return context.createConfigurationContext(config)
  }

  fun getString(context: Context, resId: Int): String {
    // A new localized context is built from the application context on every call.
    return localizedContext(context.applicationContext).getString(resId)
  }

  fun getString(context: Context, resId: Int, vararg formatArgs: Any): String {
    return localizedContext(context.applicationContext).getString(resId, *formatArgs)
  }
}
