// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.List;

/** Fused location is the newest fix of the device's providers. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
  /** A fix at most this old answers a current-location request at once. */
  private static final long FRESH_MS = 30_000L;

  private final LocationManager locationManager;

  FusedLocationProviderClient(Context context) {
    locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  static Location newestFix(LocationManager lm) {
    Location best = null;
    for (String provider : lm.getAllProviders()) {
      Location loc;
      try {
        loc = lm.getLastKnownLocation(provider);
      } catch (RuntimeException e) {
        continue;
      }
      if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
    }
    return best;
  }

  public Task<Location> getLastLocation() {
    TaskCompletionSource<Location> source = new TaskCompletionSource<>();
    source.trySetResult(newestFix(locationManager));
    return source.getTask();
  }

  /** The next update of an enabled provider, or a fresh fix; null when no provider is enabled. */
  public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
    TaskCompletionSource<Location> source = new TaskCompletionSource<>();
    Location last = newestFix(locationManager);
    if (last != null && System.currentTimeMillis() - last.getTime() <= FRESH_MS) {
      source.trySetResult(last);
      return source.getTask();
    }
    List<LocationListener> listeners = new ArrayList<>();
    Runnable stop = () -> {
      for (LocationListener l : listeners) locationManager.removeUpdates(l);
    };
    for (String provider : locationManager.getProviders(true)) {
      if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
      LocationListener listener = location -> {
        stop.run();
        source.trySetResult(location);
      };
      listeners.add(listener);
      locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
    }
    if (listeners.isEmpty()) source.trySetResult(null);
    else if (token != null) token.onCanceledRequested(stop);
    return source.getTask();
  }
}
