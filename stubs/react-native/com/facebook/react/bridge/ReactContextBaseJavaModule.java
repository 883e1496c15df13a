// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  /** Constants that JS reads once when the module is set up. */
  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {}
}
