// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  /** [jsBundleFilePath] null means the bundle in the APK's assets. */
  fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsBundleFilePath: String? = null,
  ): ReactHost = ReactHostImpl(context, packageList, jsBundleFilePath)
}
