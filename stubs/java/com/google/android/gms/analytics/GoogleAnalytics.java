/*
 * Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics),
 * which is not served here. It keeps its settings and trackers in memory and sends nothing to any
 * server. Only the members the app calls are present.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private int localDispatchPeriod = 1800;
    private final List<Tracker> trackers = new ArrayList<>();
    private final List<Activity> startedActivities = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    /** Seconds between dispatches of queued hits. Nothing is dispatched by this stand-in. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        this.localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Only notes the activity in a list; in Play services this report lets trackers with auto
     * activity tracking enabled send screen views for it.
     */
    public synchronized void reportActivityStart(Activity activity) {
        if (!startedActivities.contains(activity))
            startedActivities.add(activity);
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities.remove(activity);
    }
}
