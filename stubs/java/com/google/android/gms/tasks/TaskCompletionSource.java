/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks.TaskCompletionSource),
 * which is not served here. The producer side of a Task: it completes its Task once, with a result
 * or an exception.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
