/*
 * Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback),
 * which is not served here.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Play services also has onLocationAvailability.
     */
    public void onLocationResult(LocationResult locationResult) {
    }
}
