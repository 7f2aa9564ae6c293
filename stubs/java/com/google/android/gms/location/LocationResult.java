/*
 * Stand-in for Google Play services location (com.google.android.gms.location.LocationResult),
 * which is not served here. The stand-in client hands on one fix per result.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    /**
     * One fix only; Play services holds a list.
     */
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
