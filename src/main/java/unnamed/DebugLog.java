/*
 * Wraps android.util.Log so every message is written only while the static enabled flag is true,
 * and that flag starts false until configure is called. Plain methods log under the shared static
 * tag, while the Tagged variants use the tag passed in. Exceptions are logged at warning level
 * with their stack trace.
 */
package unnamed;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = false;
    public static String tag = "ExampleApp";

    /**
     * Replaces both the switch and the default tag for all later calls from any class.
     */
    public static void configure(boolean enabled, String tag) {
        DebugLog.enabled = enabled;
        DebugLog.tag = tag;
    }

    public static void debug(String message) {
        if(enabled)
        Log.d(tag, message);
    }

    public static void info(String message) {
        if(enabled)
        Log.i(tag, message);
    }

    public static void infoTagged(String tag, String message) {
        if(enabled)
        Log.i(tag, message);
    }
    public static void warnTagged(String tag, String message) {
        if(enabled)
        Log.w(tag, message);
    }

    public static void warn(String message) {
        if(enabled)
        Log.w(tag, message);
    }

    public static void logException(Throwable e) {
        if(enabled)
        Log.w(tag, e);
    }

    public static void logExceptionTagged(String tag, Throwable e) {
        if(enabled)
            Log.w(tag, e);
    }

    public static void error(String message) {
        if(enabled)
        Log.e(tag, message);
    }

    public static void errorTagged(String tag, String message) {
        if(enabled)
        Log.e(tag, message);
    }
}
