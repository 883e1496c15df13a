// Stand-in for Google Play services (the device service is not on a Robolectric device): only what
// this app calls, answered from Android's LocationManager. See README.md, "Stand-ins".
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
  private final Task<TResult> task = new Task<>();

  public Task<TResult> getTask() {
    return task;
  }

  /** False when the task had already completed. */
  public boolean trySetResult(TResult result) {
    return task.complete(result, null);
  }

  public boolean trySetException(Exception e) {
    return task.complete(null, e);
  }
}
