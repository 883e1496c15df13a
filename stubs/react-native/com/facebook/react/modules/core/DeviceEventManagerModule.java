// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** How native code sends events to JS listeners. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
