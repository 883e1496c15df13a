// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react;

import android.app.Activity;
import android.util.Log;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  private ReactHost host() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  void onCreate() {
    Log.i("ReactNative", "Running \"" + mainComponentName + "\"");
    host().start();
  }

  void onResume() {
    host().onHostResume(activity);
  }

  void onPause() {
    host().onHostPause(activity);
  }

  void onDestroy() {
    host().onHostDestroy(activity);
  }
}
