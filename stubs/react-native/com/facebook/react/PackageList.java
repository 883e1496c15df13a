// Stand-in for React Native's runtime (its native Hermes/JNI libraries cannot load on a JVM): only
// what this app calls. See README.md, "Stand-ins".
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

/** What React Native's autolinking generates: nothing is autolinked here. */
public class PackageList {
  private final ArrayList<ReactPackage> packages = new ArrayList<>();

  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return packages;
  }
}
