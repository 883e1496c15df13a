// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.location;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

/** Reads what {@link GeofencingClient} put into the intent it sent. */
public class GeofencingEvent {
  static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
  static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.GEOFENCE_REQUEST_IDS";
  static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GEOFENCE_ERROR_CODE";

  private final int errorCode;
  private final int transition;
  private final List<Geofence> triggering;

  private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
    this.errorCode = errorCode;
    this.transition = transition;
    this.triggering = triggering;
  }

  /** Null when the intent carries no geofencing event. */
  public static GeofencingEvent fromIntent(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) return null;
    List<Geofence> fences = new ArrayList<>();
    String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
    if (ids != null) {
      for (String id : ids) fences.add(new CircularGeofence(id, 0, 0, 0, 0));
    }
    return new GeofencingEvent(
        intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
  }

  public boolean hasError() {
    return errorCode != -1;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getGeofenceTransition() {
    return transition;
  }

  public List<Geofence> getTriggeringGeofences() {
    return triggering;
  }
}
