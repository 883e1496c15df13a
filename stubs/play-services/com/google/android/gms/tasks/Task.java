// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** A result that comes later; listeners hear of it on the main thread. A cancelled task never completes. */
public class Task<TResult> {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private boolean complete;
  private TResult result;
  private Exception exception;

  Task() {}

  public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    if (!complete) successListeners.add(listener);
    else if (exception == null) main.post(() -> listener.onSuccess(result));
    return this;
  }

  public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
    if (!complete) failureListeners.add(listener);
    else if (exception != null) main.post(() -> listener.onFailure(exception));
    return this;
  }

  synchronized boolean complete(TResult value, Exception error) {
    if (complete) return false;
    complete = true;
    result = value;
    exception = error;
    if (error == null) {
      for (OnSuccessListener<? super TResult> l : successListeners) main.post(() -> l.onSuccess(value));
    } else {
      for (OnFailureListener l : failureListeners) main.post(() -> l.onFailure(error));
    }
    successListeners.clear();
    failureListeners.clear();
    return true;
  }
}
