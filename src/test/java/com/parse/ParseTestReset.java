package com.parse;

import java.lang.reflect.Field;
import java.util.Map;

import bolts.Task;

/**
 * Robolectric creates App anew for each test in one process, where Parse stays initialised; this lets the next
 * App.onCreate set up Parse's Facebook utilities again, as a new process of the app would. It also lets a test wait
 * for the work queued on an object, such as a save still in flight.
 */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void forgetFacebook() throws Exception {
        ParseFacebookUtils.isInitialized = false;
        ParseAuthenticationManager manager = ParseUser.getAuthenticationManager();
        Field callbacks = ParseAuthenticationManager.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(manager)).remove("facebook");
    }

    /** Completes once the work queued on the object so far (a save, with a user's storing as the current user) is done. */
    public static Task<Void> queuedWork(ParseObject object) {
        return object.taskQueue.enqueue(toAwait -> toAwait);
    }
}
