// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map of plain Java values, as JS would receive it. */
public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }

  @Override public String getString(String name) { return (String) values.get(name); }
  @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
  @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

  @Override
  public String toString() {
    return values.toString();
  }
}
