/*
 * init takes a Context and returns at once, so repeated calls have no effect.
 */
package unnamed;

import android.content.Context;

/**
 * Start-up hook that App.onCreate calls after creating the stats poller. Every service the app
 * uses is set up at its own place in App.onCreate, so nothing further is done here.
 */
public class InitHelper {
    public static void init(Context context) {
    }
}
