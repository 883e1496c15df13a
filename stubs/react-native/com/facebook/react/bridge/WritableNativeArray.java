// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A list of plain Java values, as JS would receive it. */
public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public void pushMap(ReadableMap map) { values.add(map); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public int size() { return values.size(); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public String getString(int index) { return (String) values.get(index); }

  @Override
  public String toString() {
    return values.toString();
  }
}
