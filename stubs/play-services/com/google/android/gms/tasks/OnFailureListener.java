// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
