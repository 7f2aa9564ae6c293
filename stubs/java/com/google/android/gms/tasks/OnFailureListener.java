/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks.OnFailureListener), which
 * is not served here. Receives the exception of a Task that failed.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
