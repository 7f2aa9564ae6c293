/*
 * Counts started and resumed activities to tell whether any activity is visible or in front, and
 * notifies listeners when the started count crosses zero. It works only after register has hooked
 * it into the Application's callbacks, and all counts live in the one shared instance.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks from the activity lifecycle whether the app is in the foreground (an activity is started)
 * and active (an activity is resumed), and tells its listeners when it moves to the foreground or
 * to the background.
 */
public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

    public static final AppForegroundTracker instance = new AppForegroundTracker();

    private final List<ForegroundListener> listeners = new ArrayList<>();
    private int startedCount = 0;
    private int resumedCount = 0;

    private AppForegroundTracker() {
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(ForegroundListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isActive() {
        return resumedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // The listeners fire only on the step from 0 to 1. When the app switches activities, the
        // new one starts before the old one stops, so the count goes 1, 2, 1 and no background and
        // foreground pair is sent.
        if (startedCount == 1) {
            // The loop iterates a copy so a listener can add listeners during the call. A listener
            // that throws is logged without stopping the rest.
            for (ForegroundListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero.
        if (startedCount > 0)
            startedCount--;
        if (startedCount == 0) {
            for (ForegroundListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onBackground();
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Same guard as for the started count, so isActive cannot be thrown off by a negative
        // value.
        if (resumedCount > 0)
            resumedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
