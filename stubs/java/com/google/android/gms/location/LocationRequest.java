/*
 * Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest),
 * which is not served here. It holds the number of updates wanted; any priority asks the stand-in
 * client for the first enabled provider, GPS before network.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // The priority is ignored here, unlike Play services, which keeps it.
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
