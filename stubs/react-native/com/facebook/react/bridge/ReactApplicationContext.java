// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context that the host builds for its native modules. Events emitted to JS are logged and
 * kept in {@link #emittedEvents} (name, payload), since there is no JS to receive them.
 */
public class ReactApplicationContext extends ContextWrapper {
  public final List<Pair<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
  private List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
  private volatile Activity currentActivity;
  private volatile boolean active = true;

  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (eventName, data) -> {
        Log.i("ReactNativeJS", "event " + eventName + " " + data);
        emittedEvents.add(new Pair<>(eventName, data));
      };

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class ? (T) emitter : null;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule m : nativeModules) {
      if (moduleClass.isInstance(m)) return moduleClass.cast(m);
    }
    return null;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public void setNativeModules(List<NativeModule> modules) {
    nativeModules = new CopyOnWriteArrayList<>(modules);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener l : listeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : listeners) l.onHostPause();
  }

  /** The activity is gone: listeners hear of it, then every module is invalidated. */
  public void destroy() {
    for (LifecycleEventListener l : listeners) l.onHostDestroy();
    currentActivity = null;
    for (NativeModule m : nativeModules) m.invalidate();
    active = false;
  }
}
