// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

/** Keeps the packages and the JS bundle path; builds the context and modules when started. */
public class ReactHostImpl implements ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private final String jsBundleFilePath;
  private ReactApplicationContext reactContext;

  public ReactHostImpl(Context context, List<ReactPackage> packages, String jsBundleFilePath) {
    this.context = context;
    this.packages = packages;
    this.jsBundleFilePath = jsBundleFilePath;
    Log.i("ReactNative", "JS bundle: " + (jsBundleFilePath != null ? jsBundleFilePath : "assets://index.android.bundle"));
  }

  public String getJsBundleFilePath() {
    return jsBundleFilePath;
  }

  @Override
  public synchronized void start() {
    if (reactContext != null) return;
    reactContext = new ReactApplicationContext(context.getApplicationContext());
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage p : packages) {
      modules.addAll(p.createNativeModules(reactContext));
    }
    reactContext.setNativeModules(modules);
    for (NativeModule m : modules) Log.i("ReactNative", "native module: " + m.getName());
  }

  @Override
  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  @Override
  public void onHostResume(Activity activity) {
    if (reactContext != null) reactContext.onHostResume(activity);
  }

  @Override
  public void onHostPause(Activity activity) {
    if (reactContext != null) reactContext.onHostPause();
  }

  @Override
  public synchronized void onHostDestroy(Activity activity) {
    if (reactContext == null) return;
    reactContext.destroy();
    reactContext = null;
  }
}
