/*
 * Stand-in for Google Play services location
 * (com.google.android.gms.location.LocationSettingsRequest), which is not served here. The app
 * builds it without location requests, so it carries nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
