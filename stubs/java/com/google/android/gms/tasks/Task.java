/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task), which is not served
 * here. A Task is completed once through its TaskCompletionSource; listeners are called on the main
 * thread, also when added after completion. A listener tied to an Activity is skipped once that
 * Activity is finishing or destroyed.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();

    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The Activity is checked only when the listener runs; Play services removes an
                // Activity-tied listener when that Activity stops.
                if (exception == null && isAlive(activity)) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (exception != null && isAlive(activity)) {
                    listener.onFailure(exception);
                }
            }
        });
        return this;
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable runnable : pending) {
            mainHandler.post(runnable);
        }
        pending.clear();
    }

    private synchronized void enqueue(Runnable runnable) {
        if (complete) {
            mainHandler.post(runnable);
        } else {
            pending.add(runnable);
        }
    }

    private static boolean isAlive(Activity activity) {
        return activity == null || !(activity.isFinishing() || activity.isDestroyed());
    }
}
