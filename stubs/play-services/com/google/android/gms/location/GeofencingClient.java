// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered fences (device-wide, as the service does) and watches them against location
 * updates, sending the registered PendingIntent on enter and exit.
 */
@SuppressLint("MissingPermission")
public class GeofencingClient {
  private static final String TAG = "GmsGeofence";

  private static final class Registered {
    final CircularGeofence fence;
    final PendingIntent pendingIntent;
    final int initialTrigger;
    Boolean inside;

    Registered(CircularGeofence fence, PendingIntent pendingIntent, int initialTrigger) {
      this.fence = fence;
      this.pendingIntent = pendingIntent;
      this.initialTrigger = initialTrigger;
    }
  }

  private static final Map<String, Registered> fences = new LinkedHashMap<>();
  private static final List<LocationListener> watchers = new ArrayList<>();
  private static LocationManager watched;

  private final Context context;

  GeofencingClient(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Always completes successfully, with no permission check and no cap on the number of fences,
   * unlike Play services, which fails the task when geofencing is unavailable and allows at most
   * 100 fences per app.
   */
  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    synchronized (fences) {
      // Another LocationManager is another device: what was registered on the last one is gone.
      if (watched != lm) {
        fences.clear();
        watch(lm);
      }
      for (Geofence g : request.geofences) {
        fences.put(g.getRequestId(), new Registered((CircularGeofence) g, pendingIntent, request.initialTrigger));
      }
    }
    source.trySetResult(null);
    // The initial triggers, from the newest fix there is.
    Location last = FusedLocationProviderClient.newestFix(lm);
    // Initial triggers are sent here, inside addGeofences, from the newest stored fix, unlike Play
    // services, which sends them later from its own process; with no stored fix, none are sent
    // until a provider reports one.
    if (last != null) onLocation(context, last);
    return source.getTask();
  }

  public Task<Void> removeGeofences(List<String> requestIds) {
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    synchronized (fences) {
      for (String id : requestIds) fences.remove(id);
      if (fences.isEmpty()) unwatch();
    }
    source.trySetResult(null);
    return source.getTask();
  }

  private void watch(LocationManager lm) {
    unwatch();
    watched = lm;
    for (String provider : lm.getAllProviders()) {
      if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
      LocationListener listener = location -> onLocation(context, location);
      watchers.add(listener);
      lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
    }
  }

  private static void unwatch() {
    if (watched != null) {
      for (LocationListener l : watchers) watched.removeUpdates(l);
    }
    watchers.clear();
    watched = null;
  }

  private static void onLocation(Context context, Location location) {
    // (PendingIntent, transition) -> request ids
    Map<PendingIntent, Map<Integer, List<String>>> events = new LinkedHashMap<>();
    synchronized (fences) {
      for (Registered r : fences.values()) {
        boolean inside = r.fence.contains(location);
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        boolean wanted;
        if (r.inside == null) {
          wanted = (r.initialTrigger & (inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT)) != 0;
        } else {
          wanted = r.inside != inside && (r.fence.transitionTypes & transition) != 0;
        }
        r.inside = inside;
        if (!wanted) continue;
        events.computeIfAbsent(r.pendingIntent, k -> new LinkedHashMap<>())
            .computeIfAbsent(transition, k -> new ArrayList<>())
            .add(r.fence.requestId);
      }
    }
    for (Map.Entry<PendingIntent, Map<Integer, List<String>>> e : events.entrySet()) {
      for (Map.Entry<Integer, List<String>> t : e.getValue().entrySet()) {
        Intent fillIn = new Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) t.getKey())
            .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, t.getValue().toArray(new String[0]));
        try {
          e.getKey().send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ex) {
          Log.w(TAG, "geofence PendingIntent cancelled", ex);
        }
      }
    }
  }
}
