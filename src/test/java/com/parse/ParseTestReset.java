package com.parse;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric creates App anew for each test in one process, where Parse stays initialised; this lets the next
 * App.onCreate set up Parse's Facebook utilities again, as a new process of the app would.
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
}
