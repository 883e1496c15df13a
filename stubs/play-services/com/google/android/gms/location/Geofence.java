// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.location;

public interface Geofence {
  int GEOFENCE_TRANSITION_ENTER = 1;
  int GEOFENCE_TRANSITION_EXIT = 2;
  long NEVER_EXPIRE = -1L;

  String getRequestId();

  final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radiusMeters;
      return this;
    }

    /** Fences here never expire. */
    public Builder setExpirationDuration(long durationMillis) {
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    public Geofence build() {
      if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
      return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
    }
  }
}
