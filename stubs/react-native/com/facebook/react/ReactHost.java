// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react;

import android.app.Activity;
import com.facebook.react.bridge.ReactApplicationContext;

public interface ReactHost {
  /** Builds the context and the packages' native modules, once. */
  void start();

  ReactApplicationContext getCurrentReactContext();

  void onHostResume(Activity activity);

  void onHostPause(Activity activity);

  void onHostDestroy(Activity activity);
}
