// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react;

import android.content.Context;
import android.util.Log;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  /** React Native loads its native libraries here; the stand-in has none to load. */
  public static void loadReactNative(Context context) {
    Log.i("ReactNative", "loadReactNative: " + context.getPackageName());
  }
}
