// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {
  final String requestId;
  final double latitude;
  final double longitude;
  final float radius;
  final int transitionTypes;

  CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
    this.requestId = requestId;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.transitionTypes = transitionTypes;
  }

  @Override
  public String getRequestId() {
    return requestId;
  }

  boolean contains(Location location) {
    float[] distance = new float[1];
    Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
    return distance[0] <= radius;
  }
}
