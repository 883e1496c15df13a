// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
  private final List<Runnable> onCancel = new ArrayList<>();
  private boolean cancelled;

  CancellationToken() {}

  public synchronized boolean isCancellationRequested() {
    return cancelled;
  }

  /** Runs the action when the token is cancelled (at once if it already is). */
  public void onCanceledRequested(Runnable action) {
    synchronized (this) {
      if (!cancelled) {
        onCancel.add(action);
        return;
      }
    }
    action.run();
  }

  void cancel() {
    List<Runnable> actions;
    synchronized (this) {
      if (cancelled) return;
      cancelled = true;
      actions = new ArrayList<>(onCancel);
      onCancel.clear();
    }
    for (Runnable r : actions) r.run();
  }
}
