/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks.OnSuccessListener), which
 * is not served here. Receives the result of a Task that completed successfully.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
