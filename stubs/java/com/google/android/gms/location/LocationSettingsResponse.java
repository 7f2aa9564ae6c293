/*
 * Stand-in for Google Play services location
 * (com.google.android.gms.location.LocationSettingsResponse), which is not served here.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
