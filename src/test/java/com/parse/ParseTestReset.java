/*
 * Lives in the com.parse package so it can reach Parse's package-level members: the Facebook flag,
 * the authentication manager, an object's task queue and the request executor.
 */
package com.parse;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/**
 * Robolectric creates App anew for each test in one process, where Parse stays initialised; this lets the next
 * App.onCreate set up Parse's Facebook utilities again, as a new process of the app would. It also lets a test wait
 * for the work queued on an object, such as a save still in flight, and for Parse's requests to end.
 */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void forgetFacebook() throws Exception {
        // Clearing both the flag and the registered "facebook" callback lets the next
        // initialisation register again instead of finding one already in place. The callbacks map
        // is private, so it is read by reflection.
        ParseFacebookUtils.isInitialized = false;
        ParseAuthenticationManager manager = ParseUser.getAuthenticationManager();
        Field callbacks = ParseAuthenticationManager.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(manager)).remove("facebook");
    }

    /** Completes once the work queued on the object so far (a save, with a user's storing as the current user) is done. */
    public static Task<Void> queuedWork(ParseObject object) {
        // The continuation returns the tail of the work queued before it, so the returned task
        // completes only once all earlier work on the object has completed.
        return object.taskQueue.enqueue(toAwait -> toAwait);
    }

    /**
     * The number of tasks that Parse's request executor, its retry scheduler and Bolts' background executor have
     * taken so far, or -1 while any of them has a task queued or running.
     */
    public static long tasksTaken() {
        long taken = 0;
        for (Executor executor : new Executor[] {ParseRequest.NETWORK_EXECUTOR, ParseExecutors.scheduled(), Task.BACKGROUND_EXECUTOR}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return -1;
            // getTaskCount is an approximate running total of tasks ever scheduled, so the sum
            // only grows while work keeps arriving.
            taken += pool.getTaskCount();
        }
        return taken;
    }
}
