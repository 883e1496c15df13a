/*
 * Reports whether a Location came from a mock provider, using isMock on API 31 and later and the
 * deprecated isFromMockProvider below that.
 */
package com.misano

import android.location.Location
import android.os.Build

object LocationMockCompat {
  fun isMock(location: Location): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      location.isMock
    } else {
      @Suppress("DEPRECATION")
      location.isFromMockProvider
    }
  }
}
